package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.shopify.buy3.CardClient;
import com.shopify.buy3.CreditCard;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.buy3.checkout.CheckoutRepository;
import ecommerce.plobalapps.shopify.checkoutquery.PaymentStatusQuery;
import ecommerce.plobalapps.shopify.model.ApiError;
import ecommerce.plobalapps.shopify.model.Checkout2;
import privaza.android.baselib.callbacks.TaskCallback;

/**
 * Pays the checkout with the card under tag_model_json (CreditCard JSON): the card goes to the
 * shop's card vault, then checkoutCompleteWithCreditCardV2 pays what is due with the vault session
 * and the billing address (else the shipping address). The payment runs on at the store, so this
 * fails with an ApiError to follow it: its url is a page the buyer must confirm on (3-D Secure),
 * else CreditCardPaymentTask polls it. Fails with a message when the vault or store refuses.
 */
public class ServiceTask extends CheckoutTask {
    private final String cardJson;
    private final Checkout2.CheckoutAddress billingAddress;

    public ServiceTask(int what, Object replyTo, Context context, Bundle bundle, Checkout2.CheckoutAddress billingAddress, TaskCallback callback) {
        super(context, callback);
        cardJson = bundle.getString(context.getString(R.string.tag_model_json));
        this.billingAddress = billingAddress;
    }

    @Override
    protected Object run() throws Exception {
        CreditCard card = cardJson == null ? null : new Gson().fromJson(cardJson, CreditCard.class);
        if (card == null) throw new Failure(context.getString(R.string.msg_card_details_missing));
        Checkout2 checkout = current();
        // The vault URL and the shop currency are read from the store on every payment.
        Storefront.PaymentSettings settings = CheckoutRepository.data(client().queryGraph(Storefront.query(r -> r.shop(s -> s.paymentSettings(p -> p.cardVaultUrl().currencyCode())))).execute())
                .getShop().getPaymentSettings();
        String vaultId;
        try {
            // The card details go only to the vault. The store gets the vault session id.
            vaultId = new CardClient().vault(card, settings.getCardVaultUrl()).execute();
        } catch (IOException e) {
            // String.valueOf keeps the failure from carrying a null message.
            throw new Failure(String.valueOf(e.getMessage()));
        }
        // A billing address is used when given, else the checkout's shipping address. One of them
        // must be non-null.
        Checkout2.CheckoutAddress a = billingAddress != null ? billingAddress : checkout.shippingAddress;
        Storefront.MailingAddressInput billing = new Storefront.MailingAddressInput().setFirstName(a.first_name).setLastName(a.last_name)
                .setCompany(a.company).setAddress1(a.address1).setAddress2(a.address2).setCity(a.city).setProvince(a.state)
                .setCountry(a.country).setZip(a.pincode).setPhone(a.mobile);
        Storefront.CreditCardPaymentInputV2 payment = new Storefront.CreditCardPaymentInputV2(
                new Storefront.MoneyInput(new BigDecimal(checkout.paymentDue), settings.getCurrencyCode()), UUID.randomUUID().toString(), billing, vaultId);
        ID id = new ID(checkout.id);
        Storefront.CheckoutCompleteWithCreditCardV2Payload answer = mutate(m -> m.checkoutCompleteWithCreditCardV2(id, payment,
                p -> p.payment(new PaymentStatusQuery()).checkout(CheckoutRepository.SELECTION).checkoutUserErrors(e -> e.field().message().code())))
                .getCheckoutCompleteWithCreditCardV2();
        List<Storefront.CheckoutUserError> errors = answer.getCheckoutUserErrors();
        if (errors != null && !errors.isEmpty()) throw new Failure(errors.get(0).getMessage());
        Checkout2 paid = CheckoutRepository.toCheckout2(answer.getCheckout());
        // The payment id is kept so the payment can be polled later.
        paid.paymentId = answer.getPayment().getId().toString();
        // The paid checkout is stored before the throw below, so it is kept even though run()
        // never returns normally.
        store(paid);
        // This is thrown on success too. nextActionUrl is null when no confirmation page is
        // needed.
        throw new Failure(new ApiError(checkout.id, answer.getPayment().getNextActionUrl(), null));
    }
}

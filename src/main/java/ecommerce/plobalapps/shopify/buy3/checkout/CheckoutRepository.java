/*
 * Reads and completes store checkouts over the Storefront GraphQL API and turns the answers into
 * the app's Checkout2. getCheckout and completeFree run through BaseRepository.call. The static
 * helpers form a chain: data rejects GraphQL errors, checkout rejects mutation user errors, and
 * toCheckout2 converts. discount later reads the raw checkout that toCheckout2 kept. SELECTION is
 * the field set every step in this chain relies on.
 */
package ecommerce.plobalapps.shopify.buy3.checkout;

import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ecommerce.plobalapps.shopify.buy3.base.BaseRepository;
import ecommerce.plobalapps.shopify.buy3.product.ProductRepository;
import ecommerce.plobalapps.shopify.checkoutquery.CheckoutFullQuery;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.Checkout2;
import ecommerce.plobalapps.shopify.model.CheckoutException;
import ecommerce.plobalapps.shopify.model.OrderLineItem;
import ecommerce.plobalapps.shopify.model.Session;
import privaza.android.baselib.model.ConfigModel;
import privaza.android.baselib.model.ImageInfo;

/** The store's checkouts: read one by id, complete one that has nothing to pay. */
public class CheckoutRepository extends BaseRepository {
    /** The full checkout, its discount code and its lines' subtotal. */
    public static final Storefront.CheckoutQueryDefinition SELECTION = q -> {
        // Starts from CheckoutFullQuery's fields, then adds the lines' subtotal and up to 10
        // discount applications. Only discount-code applications get their code and applicable
        // flag, which is what discount() reads.
        new CheckoutFullQuery().define(q);
        q.lineItemsSubtotalPrice(m -> m.amount())
                .discountApplications(a -> a.first(10), c -> c.edges(e -> e.node(n -> n.onDiscountCodeApplication(d -> d.code().applicable()))));
    };

    private final GraphClient graphClient;

    /** The product repository is not needed for checkouts. */
    public CheckoutRepository(ProductRepository productRepository, GraphClient graphClient) {
        this.graphClient = graphClient;
    }

    /** object1 of the answer is the checkout (Checkout2); null when the store has none with that id. */
    public void getCheckout(ID id, ResponseCallback<ConfigModel> callback) {
        call(() -> {
            // data throws on any GraphQL error, so a failed query reaches onError rather than an
            // empty model.
            Storefront.QueryRoot root = data(graphClient.queryGraph(Storefront.query(r -> r.node(id, n -> n.onCheckout(SELECTION)))).execute());
            ConfigModel model = new ConfigModel();
            // instanceof is false for a null node as well, so an unknown id leaves object1 null.
            if (root.getNode() instanceof Storefront.Checkout) model.object1 = toCheckout2((Storefront.Checkout) root.getNode());
            return model;
        }, callback);
    }

    /** Places the order of a checkout with nothing due; object1 is the completed checkout (orderId set). */
    public void completeFree(ID id, ResponseCallback<ConfigModel> callback) {
        call(() -> {
            // The payload asks for SELECTION plus the user errors' field, message and code, so
            // checkout() can both fail on user errors and convert the checkout.
            Storefront.CheckoutCompleteFreePayload payload = data(graphClient.mutateGraph(Storefront.mutation(m -> m.checkoutCompleteFree(id,
                    p -> p.checkout(SELECTION).checkoutUserErrors(e -> e.field().message().code())))).execute()).getCheckoutCompleteFree();
            ConfigModel model = new ConfigModel();
            model.object1 = checkout(payload);
            return model;
        }, callback);
    }

    /** The answer's data; its first error as a CheckoutException. */
    public static <T> T data(GraphResponse<T> response) throws CheckoutException {
        // Errors take precedence over data, so an answer carrying both still throws. An answer
        // with neither throws "No answer".
        if (response.hasErrors() || response.data() == null) {
            throw new CheckoutException(response.hasErrors() ? response.errors().get(0).message() : "No answer");
        }
        return response.data();
    }

    /** The checkout a mutation answered; its first user error as a CheckoutException. */
    public static Checkout2 checkout(Storefront.CheckoutPayload payload) throws CheckoutException {
        if (payload == null) throw new CheckoutException("No answer");
        List<Storefront.CheckoutUserError> errors = payload.getCheckoutUserErrors();
        // Only the first user error is reported. A payload that has user errors is never
        // converted, even if it also carries a checkout.
        if (errors != null && !errors.isEmpty()) throw new CheckoutException(errors.get(0).getMessage());
        return toCheckout2(payload.getCheckout());
    }

    /** The store's checkout as the app keeps it. */
    public static Checkout2 toCheckout2(Storefront.Checkout c) {
        // Money values are kept as the store's decimal strings, or null when absent. The raw
        // Storefront checkout is kept in out.checkout, which discount() casts back.
        Checkout2 out = new Checkout2();
        out.checkout = c;
        out.id = c.getId().toString();
        out.webUrl = c.getWebUrl();
        out.email = c.getEmail();
        out.note = c.getNote();
        // Boolean.TRUE.equals maps a null flag to false.
        out.requiresShipping = Boolean.TRUE.equals(c.getRequiresShipping());
        out.taxesIncluded = Boolean.TRUE.equals(c.getTaxesIncluded());
        out.paymentDue = amount(c.getPaymentDueV2());
        out.totalPrice = amount(c.getTotalPriceV2());
        out.subtotalPrice = amount(c.getSubtotalPriceV2());
        out.totalTax = amount(c.getTotalTaxV2());
        // These collections are only added to, so a new Checkout2 must already hold them non-null.
        // A repeated attribute key keeps the last value.
        if (c.getCustomAttributes() != null) {
            for (Storefront.Attribute a : c.getCustomAttributes()) out.customAttributes.put(a.getKey(), a.getValue());
        }
        if (c.getLineItems() != null) {
            for (Storefront.CheckoutLineItemEdge edge : c.getLineItems().getEdges()) out.lineItems.add(line(edge.getNode()));
        }
        if (c.getShippingDiscountAllocations() != null) {
            // Shipping discount allocations carry no title, unlike the per-line ones built in
            // line().
            for (Storefront.DiscountAllocation a : c.getShippingDiscountAllocations()) out.discountAllocations.add(new Checkout2.DiscountAllocation(amount(a.getAllocatedAmount()), null));
        }
        if (c.getAppliedGiftCards() != null) {
            for (Storefront.AppliedGiftCard g : c.getAppliedGiftCards()) out.appliedGiftCards.add(new Checkout.AppliedGiftCard(g.getId().toString(), g.getLastCharacters(), amount(g.getAmountUsedV2())));
        }
        Storefront.MailingAddress a = c.getShippingAddress();
        if (a != null) {
            // A shipping address without an id keeps a null id instead of failing.
            out.shippingAddress = new Checkout2.CheckoutAddress(a.getId() == null ? null : a.getId().toString(), a.getAddress1(), a.getAddress2(), a.getPhone(),
                    a.getCompany(), a.getFirstName(), a.getLastName(), a.getZip(), a.getCountry(), a.getCity(), a.getProvince());
        }
        // rate returns null when no shipping line has been chosen yet.
        out.selectedShippingRate = rate(c.getShippingLine());
        Storefront.AvailableShippingRates rates = c.getAvailableShippingRates();
        // shippingRateInfo stays unset when the store gives no rates list; an empty list still
        // sets it, with no rates.
        if (rates != null && rates.getShippingRates() != null) {
            List<Checkout2.ShippingRate> list = new ArrayList<>();
            for (Storefront.ShippingRate r : rates.getShippingRates()) list.add(rate(r));
            out.shippingRateInfo = new Checkout2.ShippingRateInfo(out.requiresShipping, list);
        }
        // orderId and orderName are filled only once the store has turned the checkout into an
        // order.
        if (c.getOrder() != null) {
            out.orderId = c.getOrder().getId().toString();
            out.orderName = c.getOrder().getName();
        }
        return out;
    }

    /** The discount code on the checkout with the discount its lines got, or null. */
    public static Session discount(Checkout2 checkout) {
        // The cast requires a Checkout2 whose checkout field was set by toCheckout2.
        Storefront.Checkout c = (Storefront.Checkout) checkout.checkout;
        if (c.getDiscountApplications() == null) return null;
        // Only the first discount-code application is used; automatic and script applications are
        // skipped.
        for (Storefront.DiscountApplicationEdge edge : c.getDiscountApplications().getEdges()) {
            if (!(edge.getNode() instanceof Storefront.DiscountCodeApplication)) continue;
            Storefront.DiscountCodeApplication code = (Storefront.DiscountCodeApplication) edge.getNode();
            // The amount sums every allocation on every line, whatever discount it came from. For
            // example, allocations 2.50 and 1.00 on two lines give "3.50".
            BigDecimal amount = BigDecimal.ZERO;
            for (OrderLineItem line : checkout.lineItems) {
                for (Checkout2.DiscountAllocation allocation : line.discountAllocations) amount = amount.add(new BigDecimal(allocation.amount));
            }
            Session session = new Session(amount.toPlainString(), Boolean.TRUE.equals(code.getApplicable()), code.getCode());
            session.setDirty(false);
            return session;
        }
        return null;
    }

    private static OrderLineItem line(Storefront.CheckoutLineItem l) {
        Storefront.ProductVariant v = l.getVariant();
        List<Checkout2.DiscountAllocation> discounts = new ArrayList<>();
        if (l.getDiscountAllocations() != null) {
            for (Storefront.DiscountAllocation a : l.getDiscountAllocations()) {
                Storefront.DiscountApplication app = a.getDiscountApplication();
                // The title comes from the application's kind: the code for discount codes, the
                // title for automatic and script discounts, and null for any other kind.
                String title = app instanceof Storefront.DiscountCodeApplication ? ((Storefront.DiscountCodeApplication) app).getCode()
                        : app instanceof Storefront.AutomaticDiscountApplication ? ((Storefront.AutomaticDiscountApplication) app).getTitle()
                        : app instanceof Storefront.ScriptDiscountApplication ? ((Storefront.ScriptDiscountApplication) app).getTitle() : null;
                discounts.add(new Checkout2.DiscountAllocation(amount(a.getAllocatedAmount()), title));
            }
        }
        ImageInfo image = null;
        // An image is built only when the variant has one; otherwise null is passed.
        if (v.getImage() != null) {
            image = new ImageInfo();
            image.setSrc(v.getImage().getUrl());
        }
        HashMap<String, String> attributes = new HashMap<>();
        if (l.getCustomAttributes() != null) {
            for (Storefront.Attribute a : l.getCustomAttributes()) attributes.put(a.getKey(), a.getValue());
        }
        // The product id is null when the variant has no product. The unit price is the variant's
        // price string as a BigDecimal.
        OrderLineItem item = new OrderLineItem(v.getId().toString(), v.getProduct() == null ? null : v.getProduct().getId().toString(),
                l.getTitle(), v.getTitle(), l.getQuantity(), discounts, new BigDecimal(v.getPriceV2().getAmount()), image, attributes);
        // variantTitle is set again after construction, with a null title replaced by "".
        item.variantTitle = v.getTitle() == null ? "" : v.getTitle();
        return item;
    }

    private static Checkout2.ShippingRate rate(Storefront.ShippingRate r) {
        // Null in, null out, so a checkout without a chosen shipping line maps cleanly.
        return r == null ? null : new Checkout2.ShippingRate(r.getHandle(), r.getTitle(), new BigDecimal(r.getPriceV2().getAmount()));
    }

    /**
     * Passes null through, so an absent money field stays null instead of throwing.
     */
    private static String amount(Storefront.MoneyV2 money) {
        return money == null ? null : money.getAmount();
    }
}

// Stand-in for the unavailable Storefront Android SDK (buy3): the card vault client, which hands
// the card details to the shop's card vault and gets back the vault session id a checkout payment
// is made with. Written from this project's callers, not from the SDK's source.
package com.shopify.buy3;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class CardClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient httpClient;

    public CardClient() { this(new OkHttpClient()); }

    public CardClient(OkHttpClient httpClient) { this.httpClient = httpClient; }

    /** A call that posts the card to vaultServerUrl (the shop's paymentSettings.cardVaultUrl). */
    public CreditCardVaultCall vault(CreditCard card, String vaultServerUrl) { return new CreditCardVaultCall(card, vaultServerUrl); }

    public final class CreditCardVaultCall {
        private final CreditCard card;
        private final String url;

        private CreditCardVaultCall(CreditCard card, String url) {
            this.card = card;
            this.url = url;
        }

        /** Posts the card on the calling thread; the vault session id, or IOException when the vault refuses it. */
        public String execute() throws IOException {
            JSONObject body = new JSONObject();
            try {
                body.put("credit_card", new JSONObject().put("number", card.getNumber()).put("first_name", card.getFirstName())
                        .put("last_name", card.getLastName()).put("month", card.getExpireMonth()).put("year", card.getExpireYear())
                        .put("verification_value", card.getVerificationCode()));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            Request request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)).build();
            try (Response response = httpClient.newCall(request).execute()) {
                String text = response.body() == null ? "" : response.body().string();
                JSONObject answer = new JSONObject(text);
                if (!response.isSuccessful()) throw new IOException(answer.optString("error", "HTTP " + response.code()));
                return answer.getString("id");
            } catch (JSONException e) {
                throw new IOException("Unreadable vault answer", e);
            }
        }
    }
}

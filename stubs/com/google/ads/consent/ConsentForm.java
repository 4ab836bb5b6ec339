// Stand-in for the ads consent library's ConsentForm: a plain AlertDialog listing the offered
// choices; a tap reports the chosen status (never ad-free).
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the added choices in a dialog and reports the tapped one; unlike the library's web form,
 * load calls onConsentFormLoaded at once, synchronously, and the privacy URL is ignored.
 */
public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final List<ConsentStatus> choices;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        choices = builder.choices;
    }

    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
        final String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = choices.get(i) == ConsentStatus.PERSONALIZED ? "Personalized ads" : "Non-personalized ads";
        new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setItems(labels, (dialog, which) -> listener.onConsentFormClosed(choices.get(which), false))
                .show();
        listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private final List<ConsentStatus> choices = new ArrayList<>();

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            choices.add(ConsentStatus.PERSONALIZED);
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            choices.add(ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}

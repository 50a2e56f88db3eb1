package com.privirix.sdk.Toolkit;

import android.os.Build;

import java.io.File;
import java.util.Locale;

/**
 * Looks for traces of an emulator on this device.
 */
public class CheckAppEnv {

    /**
     * @param features comma-separated traits: a file path counts when the file exists, any other
     *                 word when it appears (case ignored) in the build's fingerprint, model,
     *                 manufacturer, brand, hardware or product
     * @return how many of the traits this device shows
     */
    public static int getEmulatorFeaturesAmount(String features) {
        if (features == null) {
            return 0;
        }
        String build = (Build.FINGERPRINT + "\n" + Build.MODEL + "\n" + Build.MANUFACTURER + "\n"
                + Build.BRAND + "\n" + Build.HARDWARE + "\n" + Build.PRODUCT).toLowerCase(Locale.ROOT);
        int amount = 0;
        for (String feature : features.split(",")) {
            String trait = feature.trim();
            if (trait.isEmpty()) {
                continue;
            }
            boolean shown = trait.startsWith("/") ? new File(trait).exists()
                    : build.contains(trait.toLowerCase(Locale.ROOT));
            if (shown) {
                amount++;
            }
        }
        return amount;
    }
}

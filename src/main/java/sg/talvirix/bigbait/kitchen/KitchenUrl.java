/*
 * Limits navigation to one admin page. isKitchenPage accepts a URL only when scheme, host, port,
 * path and query all match exactly. EXIT is a custom-scheme link that is compared as a plain
 * string.
 */
package sg.talvirix.bigbait.kitchen;

import java.net.URI;
import java.net.URISyntaxException;

public final class KitchenUrl {
    public static final String START = "https://admin.kitchen.example/shop/kitchen.php?store=2";
    public static final String EXIT = "kitchen-app://exit";

    private KitchenUrl() {
    }

    public static boolean isKitchenPage(String value) {
        if (value == null) {
            return false;
        }
        try {
            URI uri = new URI(value);
            // Raw path and query are compared exactly, so extra parameters or encoded variants
            // fail. For example, ?store=2&x=1 is rejected, while an explicit :443 is accepted like
            // the default port.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "admin.kitchen.example".equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && "/shop/kitchen.php".equals(uri.getRawPath())
                    && "store=2".equals(uri.getRawQuery());
        } catch (URISyntaxException ignored) {
            return false;
        }
    }
}

/*
 * Checks that KitchenUrl.isKitchenPage accepts only the start address, also when its default HTTPS
 * port 443 is written out, and refuses each near miss: plain HTTP, a parent host, another port,
 * another path, an extra query parameter, user info, null and trailing text.
 */
package sg.talvirix.bigbait.kitchen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KitchenUrlTest {
    @Test
    public void acceptsOnlyTheExactStartPage() {
        assertTrue(KitchenUrl.isKitchenPage(KitchenUrl.START));
        assertTrue(KitchenUrl.isKitchenPage("https://admin.kitchen.example:443/shop/kitchen.php?store=2"));
        String[] refused = {
            "http://admin.kitchen.example/shop/kitchen.php?store=2",
            "https://kitchen.example/shop/kitchen.php?store=2",
            "https://admin.kitchen.example:8443/shop/kitchen.php?store=2",
            "https://admin.kitchen.example/shop/other.php?store=2",
            "https://admin.kitchen.example/shop/kitchen.php?store=2&x=1",
            "https://cook@admin.kitchen.example/shop/kitchen.php?store=2",
            null,
            "https://admin.kitchen.example/shop/kitchen.php?store=2 x",
        };
        for (String url : refused) {
            // The URL is passed as the assertion message, so a failure names the entry that was
            // wrongly accepted.
            assertFalse(url, KitchenUrl.isKitchenPage(url));
        }
    }
}

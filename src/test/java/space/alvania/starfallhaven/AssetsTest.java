/*
 * Checks that every art path in ART opens from the app assets and decodes to a bitmap. It also
 * checks that the three settlement sprites have three different centre pixels, and that tree and
 * boulder art differ at their centres. open asserts non-null with the path as the message, so a
 * failure names the asset that did not decode.
 */
package space.alvania.starfallhaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/** The placeholder art that HavenView and RegionView load opens and decodes from the app's assets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetsTest {
    /**
     * The list mixes AssetCatalog constants with literal paths, so both kinds are checked.
     */
    private static final String[] ART = {
        AssetCatalog.CRYSTAL_TREE, AssetCatalog.ORE_BOULDER, AssetCatalog.CRASHED_POD, AssetCatalog.CAMPFIRE,
        AssetCatalog.SHELTER, AssetCatalog.WORKBENCH, "art/local/haven_beacon.png",
        "art/local/v02/blueprint_hologram.png", "art/local/v02/fabricator.png", "art/local/v02/resource_stack.png",
        "art/local/v02/rest_pod.png", "art/local/v02/sealed_door.png", AssetCatalog.DESIGNATION_MULTI,
        AssetCatalog.NURSERY_CRADLE, AssetCatalog.REGION_MAP, AssetCatalog.TRADE_SKIFF,
        AssetCatalog.SETTLEMENT_FRIENDLY, AssetCatalog.SETTLEMENT_NEUTRAL, AssetCatalog.SETTLEMENT_HOSTILE,
    };

    private static Bitmap open(String path) throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        try (InputStream in = assets.open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull(path, bitmap);
            return bitmap;
        }
    }

    @Test public void everySpriteDecodesAndRelationsDiffer() throws Exception {
        for (String path : ART) open(path);
        Set<Integer> colours = new HashSet<>();
        for (String path : new String[] { AssetCatalog.SETTLEMENT_FRIENDLY, AssetCatalog.SETTLEMENT_NEUTRAL, AssetCatalog.SETTLEMENT_HOSTILE }) {
            Bitmap bitmap = open(path);
            colours.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        // A set holding 3 entries proves all three centre colours differ.
        assertEquals(3, colours.size());
        Bitmap tree = open(AssetCatalog.CRYSTAL_TREE), rock = open(AssetCatalog.ORE_BOULDER);
        assertNotEquals(tree.getPixel(tree.getWidth() / 2, tree.getHeight() / 2), rock.getPixel(rock.getWidth() / 2, rock.getHeight() / 2));
    }
}

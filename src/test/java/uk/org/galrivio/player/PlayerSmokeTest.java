package uk.org.galrivio.player;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerSmokeTest {
    @Test
    public void starts() {
        Player p = Robolectric.buildActivity(Player.class).setup().get();
        assertNotNull(p.findViewById(R.id.mainLayout));
    }
}

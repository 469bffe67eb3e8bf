/*
 * Part of the stand-in for the game's server (the real one does not exist): module 96, the
 * activity page an NPC's menu opens (GameMenuController.buildPacket / handlePacket), from
 * StubWorld's activity list.
 *   0x60000100 (u8 the menu action) -> 0x60000180 UTF title, u8 n, n x UTF line
 */
import java.io.IOException;

public final class StubActivityModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (cmd != 0x60000100) {
            return false;
        }
        StubWorld w = s.world;
        synchronized (w) {
            StubOut out = new StubOut().utf(w.activity.get(0)).u8(w.activity.size() - 1);
            for (int i = 1; i < w.activity.size(); i++) {
                out.utf(w.activity.get(i));
            }
            s.send(0x60000180, out);
        }
        return true;
    }
}

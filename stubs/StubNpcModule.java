/*
 * Part of the stand-in for the game's server (the real one does not exist): module 9, NPC
 * services (GameMenuController.buildPacket / handlePacket). So far only talking:
 *   0x09000000 (i32 npc id) -> 0x09000080 u8 0, u8 0, UTF "<npc name>: <greeting>" (no menu
 *   entries, so the client shows the text as an alert)
 * Shops, repair, warehouse, quests and the rest are still answered by StubSession's empty reply.
 */
import java.io.IOException;

public final class StubNpcModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (cmd != 0x09000000) {
            return false;
        }
        int id = in.i32();
        StubWorld.Figure npc = s.role == null ? null : s.world.map(s.role.mapId).figure(id);
        String text;
        if (npc == null || npc.kind != 3) {
            text = "\u6ca1\u6709\u4eba\u56de\u5e94\u3002"; // "nobody answers."
        } else {
            // "<name>：你好，<player>。" (hello, <player>.)
            text = npc.name + "\uff1a\u4f60\u597d\uff0c" + s.role.name + "\u3002";
        }
        s.send(0x09000080, new StubOut().u8(0).u8(0).utf(text));
        return true;
    }
}

/*
 * Part of the stand-in for the game's server (the real one does not exist): module 5, chat
 * (ChatManager.buildPacket / receiveMessage).
 *   0x05000100 (u8 mode, i32 target, UTF text) -> 0x05000180 u8 channel = mode, i32 sender id,
 *     UTF sender name, UTF text; channel 1 (private) adds u8 status: 1 delivered, 0 target not
 *     online, 2 the target has the sender on its blacklist or has switched private lines off.
 *     Mode 1 goes to the target and back to the sender; mode 3 (clan) to the sender's clan,
 *     mode 4 (scene) to the players on the sender's map, mode 5 (team) to the sender's team,
 *     other modes to every player in the world; the sender gets its line back; no one gets a
 *     line of a channel it has switched off.
 *   0x05000200 (u8 mask: bit n switches channel n off) -> kept for the player; 0x05000280 (empty)
 *     ends the client's wait.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StubChatModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null || in.length() == 0) {
            return false;
        }
        if (cmd == 0x05000200) {
            s.world.chatMasks.put(Integer.valueOf(s.role.id), Integer.valueOf(in.u8()));
            s.send(0x05000280, new byte[0]);
            return true;
        }
        if (cmd != 0x05000100) {
            return false;
        }
        int mode = in.u8();
        int target = in.i32();
        String text = in.utf();
        StubWorld w = s.world;
        StubOut base = new StubOut().u8(mode).i32(s.role.id).utf(s.role.name).utf(text);
        if (mode == 1) {
            StubSession to = w.player(target);
            int status = to != null ? 1 : 0;
            synchronized (w) {
                if (to != null && (w.blocks(target, 1)
                        || StubWorld.listOf(w.blacklists, target).contains(Integer.valueOf(s.role.id)))) {
                    status = 2;
                }
            }
            if (status == 1 && to != s) {
                StubSession.sendQuietly(to, 0x05000180, new StubOut().bytes(base.toBytes()).u8(1).toBytes());
            }
            s.send(0x05000180, new StubOut().bytes(base.toBytes()).u8(status));
            return true;
        }
        byte[] msg = base.toBytes();
        List<StubSession> all = w.players();
        List<StubSession> to = new ArrayList<StubSession>();
        synchronized (w) {
            StubWorld.Clan clan = w.clanOf(s.role.id);
            StubWorld.Team team = w.teams.get(Integer.valueOf(s.role.id));
            for (int i = 0; i < all.size(); i++) {
                StubWorld.Role r = all.get(i).role;
                Integer id = Integer.valueOf(r.id);
                if (w.blocks(r.id, mode)) {
                    continue;
                }
                if (mode == 3 ? clan != null && clan.ranks.containsKey(id)
                        : mode == 4 ? r.mapId == s.role.mapId
                        : mode == 5 ? team != null && team.members.contains(id) : true) {
                    to.add(all.get(i));
                }
            }
        }
        if (!to.contains(s) && !w.blocks(s.role.id, mode)) {
            s.send(0x05000180, msg);
        }
        for (int i = 0; i < to.size(); i++) {
            StubSession.sendQuietly(to.get(i), 0x05000180, msg);
        }
        return true;
    }
}

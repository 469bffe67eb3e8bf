/*
 * Part of the stand-in for the game's server (the real one does not exist): module 12, friends
 * and blacklist (FriendManager.buildPacket / handlePacket), kept per role in StubWorld.
 *   0x0C000100 add or delete -> 0x0C000180 u8 1 done, 0 refused. Body u8 1 (add), then u8 0 and
 *     i32 role id, or u8 1 and UTF role name: refused for an unknown role, the player itself, a
 *     friend already listed or a full list; an added role leaves the blacklist. Body u8 0 and
 *     i32 role id: the role leaves the blacklist (refused when it is not on it).
 *   0x0C000200 delete friend (i32 role id) -> 0x0C000280 u8 1 done, 0 not a friend.
 *   0x0C000300 friend list (u8 mode) -> 0x0C000380 u8 mode, u8 n, n x (i32 id, UTF name,
 *     u8 online, UTF map name (empty when offline), UTF clan name (empty for none), u8 class,
 *     u8 level).
 *   0x0C000400 blacklist -> 0x0C000480 u8 n, n x (i32 id, UTF name, u8 online, u8 class, u8 level).
 *   0x0C000500 (u8 mode, i32 role id) -> 0x0C000580 u8 1 done, 0 not listed: mode 0 moves a friend
 *     to the blacklist, mode 1 moves a blacklisted role back to the friends.
 *   0x0C000600 players to add -> 0x0C000680 i32 n, n x (i32 id, UTF name, u8 class): the players
 *     in the world who are neither the player nor its friends.
 */
import java.io.IOException;
import java.util.List;

public final class StubFriendModule implements StubModule {
    public static final int MAX_FRIENDS = 20;

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        synchronized (w) {
            List<Integer> friends = StubWorld.listOf(w.friends, s.role.id);
            List<Integer> black = StubWorld.listOf(w.blacklists, s.role.id);
            switch (cmd) {
            case 0x0C000100: {
                if (in.u8() == 0) {
                    s.send(0x0C000180, new StubOut().bool(black.remove(Integer.valueOf(in.i32()))));
                    return true;
                }
                StubWorld.Role r = in.u8() == 0 ? w.role(in.i32()) : w.roleNamed(in.utf());
                boolean ok = r != null && r.id != s.role.id && !friends.contains(Integer.valueOf(r.id))
                        && friends.size() < MAX_FRIENDS;
                if (ok) {
                    black.remove(Integer.valueOf(r.id));
                    friends.add(Integer.valueOf(r.id));
                }
                s.send(0x0C000180, new StubOut().bool(ok));
                return true;
            }
            case 0x0C000200:
                s.send(0x0C000280, new StubOut().bool(friends.remove(Integer.valueOf(in.i32()))));
                return true;
            case 0x0C000300: {
                StubOut out = new StubOut().u8(in.u8()).u8(friends.size());
                for (int i = 0; i < friends.size(); i++) {
                    StubWorld.Role r = w.role(friends.get(i).intValue());
                    StubSession on = w.player(r.id);
                    StubWorld.Clan clan = w.clanOf(r.id);
                    out.i32(r.id).utf(r.name).bool(on != null).utf(on != null ? w.map(r.mapId).name : "")
                            .utf(clan != null ? clan.name : "").u8(r.cls).u8(r.level);
                }
                s.send(0x0C000380, out);
                return true;
            }
            case 0x0C000400: {
                StubOut out = new StubOut().u8(black.size());
                for (int i = 0; i < black.size(); i++) {
                    StubWorld.Role r = w.role(black.get(i).intValue());
                    out.i32(r.id).utf(r.name).bool(w.player(r.id) != null).u8(r.cls).u8(r.level);
                }
                s.send(0x0C000480, out);
                return true;
            }
            case 0x0C000500: {
                int mode = in.u8();
                Integer id = Integer.valueOf(in.i32());
                boolean ok = mode == 0 ? friends.remove(id) : black.remove(id);
                if (ok) {
                    (mode == 0 ? black : friends).add(id);
                }
                s.send(0x0C000580, new StubOut().bool(ok));
                return true;
            }
            case 0x0C000600: {
                List<StubSession> all = w.players();
                StubOut rows = new StubOut();
                int n = 0;
                for (int i = 0; i < all.size(); i++) {
                    StubWorld.Role r = all.get(i).role;
                    if (r.id != s.role.id && !friends.contains(Integer.valueOf(r.id))) {
                        rows.i32(r.id).utf(r.name).u8(r.cls);
                        n++;
                    }
                }
                s.send(0x0C000680, new StubOut().i32(n).bytes(rows.toBytes()));
                return true;
            }
            default:
                return false;
            }
        }
    }
}

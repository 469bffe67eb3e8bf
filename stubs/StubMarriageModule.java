/*
 * Part of the stand-in for the game's server (the real one does not exist): module 64, marriage
 * (NetworkHandler.buildPacket / handleServerMessage; every request has an empty body).
 *   0x40000100 apply -> 0x40000180 u8 result: 0 already married, 2 no other player on the map,
 *     1 more than one (the stand-in keeps no teams: the players on the applicant's map stand for
 *     its team), 8 the partner is married, 10 money below the fee, 15 married: the fee is taken,
 *     the partner gets 0x40000180 15 too and every player on the map 0x40000480 (i32 applicant
 *     id, i32 partner id), the wedding effect.
 *   0x40000200 divorce -> 0x40000280 u8 result: 0 not married, 3 the spouse is not in the world,
 *     4 the spouse is on another map, 6 divorced (to both).
 *   0x40000300 forced divorce -> 0x40000380 u8 result: 0 not married, 1 no divorce letter in the
 *     bag, 2 divorced (one letter is used; the spouse, when in the world, gets 0x40000280 6).
 */
import java.io.IOException;
import java.util.List;

public final class StubMarriageModule implements StubModule {
    static final int FEE = 500;
    /** The divorce letter a forced divorce needs in the bag. */
    static final String LETTER = "\u4f11\u4e66";

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        Integer me = Integer.valueOf(s.role.id);
        synchronized (w) {
            Integer spouse = w.spouses.get(me);
            switch (cmd) {
            case 0x40000100: {
                List<StubSession> others = s.others();
                int result;
                if (spouse != null) {
                    result = 0;
                } else if (others.isEmpty()) {
                    result = 2;
                } else if (others.size() > 1) {
                    result = 1;
                } else if (w.spouses.containsKey(Integer.valueOf(others.get(0).role.id))) {
                    result = 8;
                } else if (s.role.money < FEE) {
                    result = 10;
                } else {
                    result = 15;
                }
                s.send(0x40000180, new StubOut().u8(result));
                if (result == 15) {
                    StubSession partner = others.get(0);
                    s.role.money -= FEE;
                    w.spouses.put(me, Integer.valueOf(partner.role.id));
                    w.spouses.put(Integer.valueOf(partner.role.id), me);
                    StubSession.sendQuietly(partner, 0x40000180, new StubOut().u8(15).toBytes());
                    byte[] wedding = new StubOut().i32(s.role.id).i32(partner.role.id).toBytes();
                    List<StubSession> all = w.playersOn(s.role.mapId);
                    for (int i = 0; i < all.size(); i++) {
                        StubSession.sendQuietly(all.get(i), 0x40000480, wedding);
                    }
                }
                return true;
            }
            case 0x40000200: {
                StubSession sp = spouse == null ? null : w.player(spouse.intValue());
                int result;
                if (spouse == null) {
                    result = 0;
                } else if (sp == null) {
                    result = 3;
                } else if (sp.role.mapId != s.role.mapId) {
                    result = 4;
                } else {
                    result = 6;
                    w.spouses.remove(me);
                    w.spouses.remove(spouse);
                    StubSession.sendQuietly(sp, 0x40000280, new StubOut().u8(6).toBytes());
                }
                s.send(0x40000280, new StubOut().u8(result));
                return true;
            }
            case 0x40000300: {
                int letter = -1;
                for (int i = 0; i < s.role.bag.length && spouse != null; i++) {
                    if (s.role.bag[i] != null && LETTER.equals(s.role.bag[i].name)) {
                        letter = i;
                        break;
                    }
                }
                int result = spouse == null ? 0 : letter < 0 ? 1 : 2;
                if (result == 2) {
                    if (--s.role.bag[letter].count <= 0) {
                        s.role.bag[letter] = null;
                    }
                    w.spouses.remove(me);
                    w.spouses.remove(spouse);
                    StubSession sp = w.player(spouse.intValue());
                    if (sp != null) {
                        StubSession.sendQuietly(sp, 0x40000280, new StubOut().u8(6).toBytes());
                    }
                }
                s.send(0x40000380, new StubOut().u8(result));
                return true;
            }
            default:
                return false;
            }
        }
    }
}

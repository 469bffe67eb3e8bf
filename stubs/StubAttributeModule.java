/*
 * Part of the stand-in for the game's server (the real one does not exist): module 8, the
 * character's attributes (AttributePanel.buildPointsPacket / handleServerPacket).
 *   0x08000100 attributes -> 0x08000180 UTF name, u8 race/class, u8 level, i32 hp, i32 maxHp,
 *       i16 attack min, i16 attack max, i32 mp, i32 maxMp, i16 defence, i16 magic attack,
 *       i16 hit, i16 dodge, i16 critical (tenths of a percent), i32 exp, i32 next exp,
 *       i32 x 3 resistances (wind, fire, thunder), i16 x 5 attributes (vitality, strength,
 *       wisdom, agility, luck), i16 free points, i32 money, i32 0, i32 reputation,
 *       i32 honour kills, UTF spouse
 *   0x08000200 give points (i16 x 5 points per attribute, i16 points left) -> when each is >= 0
 *       and together no more than the free points: kept, 0x08000280 i32 hp, i32 maxHp,
 *       i16 attack min, i16 attack max, i32 mp, i32 maxMp, i16 defence, i16 magic attack,
 *       i16 hit, i16 dodge, i16 critical; else nothing is given (the session's empty reply)
 *   0x08000300 auto-allocate -> the free points go round the five attributes, starting with
 *       vitality; the client reads no answer (the session's empty reply ends its notice)
 * The derived values grow with the attributes: attack 10 + 2 x strength (to 5 more), defence
 * 5 + vitality, magic attack 10 + 2 x wisdom, hit 50 + 2 x agility, dodge 10 + agility,
 * critical luck percent.
 */
import java.io.IOException;

public final class StubAttributeModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld.Sheet c = s.world.sheet(s.role);
        switch (cmd) {
        case 0x08000100:
            s.send(0x08000180, info(s, c));
            return true;
        case 0x08000200: {
            int[] add = new int[5];
            int sum = 0;
            for (int i = 0; i < 5; i++) {
                add[i] = in.i16();
                if (add[i] < 0) {
                    return false;
                }
                sum += add[i];
            }
            synchronized (s.world) {
                if (sum > c.freePoints) {
                    return false;
                }
                for (int i = 0; i < 5; i++) {
                    c.attributes[i] += add[i];
                }
                c.freePoints -= sum;
            }
            StubOut out = new StubOut().i32(c.hp).i32(StubSceneModule.maxHp(s.role));
            attack(out, c).i32(c.mp).i32(50);
            s.send(0x08000280, rest(out, c));
            return true;
        }
        case 0x08000300:
            synchronized (s.world) {
                for (int i = 0; c.freePoints > 0; i = (i + 1) % 5) {
                    c.attributes[i]++;
                    c.freePoints--;
                }
            }
            return false;
        default:
            return false;
        }
    }

    private static StubOut attack(StubOut out, StubWorld.Sheet c) {
        int min = 10 + 2 * c.attributes[1];
        return out.i16(min).i16(min + 5);
    }

    /** Defence, magic attack, hit, dodge and critical. */
    private static StubOut rest(StubOut out, StubWorld.Sheet c) {
        return out.i16(5 + c.attributes[0]).i16(10 + 2 * c.attributes[2]).i16(50 + 2 * c.attributes[3])
                .i16(10 + c.attributes[3]).i16(10 * c.attributes[4]);
    }

    private static StubOut info(StubSession s, StubWorld.Sheet c) {
        StubWorld.Role r = s.role;
        StubOut out = new StubOut().utf(r.name).u8(r.type & 7).u8(r.level).i32(c.hp).i32(StubSceneModule.maxHp(r));
        attack(out, c).i32(c.mp).i32(50);
        rest(out, c).i32(0).i32(100 * r.level).i32(0).i32(0).i32(0);
        for (int i = 0; i < 5; i++) {
            out.i16(c.attributes[i]);
        }
        out.i16(c.freePoints).i32(r.money).i32(0).i32(0).i32(0);
        Integer spouse = s.world.spouses.get(Integer.valueOf(r.id));
        StubSession other = spouse == null ? null : s.world.player(spouse.intValue());
        return out.utf(other != null ? other.role.name : "\u65e0"); // "none"
    }
}

/*
 * Part of the stand-in for the game's server (the real one does not exist): module 7, the skill
 * tree (ShortcutScreen.buildPacket / handlePacket; SkillTreeScreen).
 *   0x07000100 skills -> 0x07000180 14 x (u8 level, u8 parent level needed, u8 parent node
 *       (1-based, 0 for a root), u8 role level needed, u8 highest level), i16 skill points,
 *       u8 7 (the three hotbar potions may be set)
 *   0x07000200 upgrade (14 x u8 level, u8 points left) -> 0x07000280 u8 1 and the levels are
 *       kept when no level went down or past its highest, each raised node's needs are met and
 *       the points spent are the points the role had less those left; else u8 0
 * The tree, the same for every class: nodes 0 and 1 are roots, node n >= 2 needs node n - 2 at
 * level 1 and the role at level 1 + 2 (n / 2); every node goes up to level 5.
 */
import java.io.IOException;

public final class StubSkillModule implements StubModule {
    static final int MAX_LEVEL = 5;

    static int parent(int n) {
        return n < 2 ? 0 : n - 1;
    }

    static int parentLevel(int n) {
        return n < 2 ? 0 : 1;
    }

    static int roleLevel(int n) {
        return 1 + 2 * (n / 2);
    }

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld.Sheet c = s.world.sheet(s.role);
        switch (cmd) {
        case 0x07000100: {
            StubOut out = new StubOut();
            synchronized (s.world) {
                for (int n = 0; n < 14; n++) {
                    out.u8(c.skills[n]).u8(parentLevel(n)).u8(parent(n)).u8(roleLevel(n)).u8(MAX_LEVEL);
                }
                out.i16(c.skillPoints).u8(7);
            }
            s.send(0x07000180, out);
            return true;
        }
        case 0x07000200: {
            int[] levels = new int[14];
            for (int n = 0; n < 14; n++) {
                levels[n] = in.u8();
            }
            int left = in.u8();
            boolean ok;
            synchronized (s.world) {
                int spent = 0;
                ok = true;
                for (int n = 0; n < 14; n++) {
                    int up = levels[n] - c.skills[n];
                    spent += up;
                    if (up < 0 || levels[n] > MAX_LEVEL || up > 0 && (s.role.level < roleLevel(n)
                            || n >= 2 && levels[n - 2] < parentLevel(n))) {
                        ok = false;
                    }
                }
                ok = ok && left >= 0 && spent == c.skillPoints - left;
                if (ok) {
                    System.arraycopy(levels, 0, c.skills, 0, 14);
                    c.skillPoints = left;
                }
            }
            s.send(0x07000280, new StubOut().u8(ok ? 1 : 0));
            return true;
        }
        default:
            return false;
        }
    }
}

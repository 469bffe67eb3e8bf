/*
 * Part of the stand-in for the game's server (the real one does not exist): module 15, clans
 * (ClanManager.buildPacket / handleServerData), kept in StubWorld. Ranks: 1 leader, 2 elder,
 * 3 member.
 *   0x0F000100 open -> 0x0F000180 u8 may list and join (in no clan, no application), u8 may
 *     create (the same), u8 1 may leave (a member below the leader) / 2 may cancel its
 *     application / 0, u8 may disband (the leader), i32 member count, UTF clan name ("" for none).
 *   0x0F000200 list -> 0x0F000280 i16 n, n x UTF clan name.
 *   0x0F000300 apply to join (UTF clan name) -> 0x0F000380 u8 1 applied, 0 refused (clan full,
 *     unknown, or the player already in a clan or applying).
 *   0x0F000400 create (UTF name, UTF text) -> 0x0F000480 u8 1 made (the deposit is paid), 2 name
 *     taken, 3 money below the deposit, 4 already in a clan or applying.
 *   0x0F000500 leave or cancel the application -> 0x0F000580 u8 1 done, 0 nothing to do.
 *   0x0F000600 disband -> 0x0F000680 u8 1 done (the leader), 0 refused.
 *   0x0F000700 my clan -> 0x0F000780 UTF clan name ("" for none), u8 rank (0 for none).
 *   0x0F000800 members (i16 page from 1) -> 0x0F000880 u8 rank, i32 count, i16 page, u8 n,
 *     n x (i32 id, UTF name, u8 rank), 7 a page.
 *   0x0F000900 (u8 action, i32 member id, u8 new rank) -> 0x0F000980 u8: action 1 promote and
 *     2 demote give 1 done, 5 that rank is full, 0 refused (the member does not rank below the
 *     player, or the new rank would not); 3 puts the member out (1 / 0 as before); 4 hands the
 *     lead to an elder: 10 done, 8 the player is not the leader, 11 the member is not an elder.
 *   0x0F000B00 applicants (i16 page from 1) -> 0x0F000B80 i32 count, i16 page, u8 n, n x (i32 id,
 *     UTF name, u8 level), 7 a page; none below the elders.
 *   0x0F000C00 (i32 applicant id, u8 1 approve / 2 refuse) -> 0x0F000C80 u8 1 done, 0 refused
 *     (not an applicant, the player below the elders, or the clan full).
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StubClanModule implements StubModule {
    private static final int PAGE = 7;

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        Integer me = Integer.valueOf(s.role.id);
        synchronized (w) {
            StubWorld.Clan clan = w.clanOf(s.role.id);
            StubWorld.Clan applied = w.appliedTo(s.role.id);
            int rank = clan == null ? 0 : clan.ranks.get(me).intValue();
            boolean free = clan == null && applied == null;
            switch (cmd) {
            case 0x0F000100:
                s.send(0x0F000180, new StubOut().bool(free).bool(free).u8(rank > 1 ? 1 : applied != null ? 2 : 0)
                        .bool(rank == 1).i32(clan == null ? 0 : clan.ranks.size())
                        .utf(clan != null ? clan.name : applied != null ? applied.name : ""));
                return true;
            case 0x0F000200: {
                StubOut out = new StubOut().i16(w.clans.size());
                for (int i = 0; i < w.clans.size(); i++) {
                    out.utf(w.clans.get(i).name);
                }
                s.send(0x0F000280, out);
                return true;
            }
            case 0x0F000300: {
                StubWorld.Clan c = w.clanNamed(in.utf());
                boolean ok = free && c != null && c.ranks.size() < StubWorld.CLAN_SIZE;
                if (ok) {
                    c.applicants.add(me);
                }
                s.send(0x0F000380, new StubOut().bool(ok));
                return true;
            }
            case 0x0F000400: {
                String name = in.utf();
                String text = in.utf();
                int result = !free ? 4 : w.clanNamed(name) != null ? 2 : s.role.money < StubWorld.CLAN_DEPOSIT ? 3 : 1;
                if (result == 1) {
                    s.role.money -= StubWorld.CLAN_DEPOSIT;
                    w.newClan(name, text, s.role.id);
                }
                s.send(0x0F000480, new StubOut().u8(result));
                return true;
            }
            case 0x0F000500: {
                boolean ok = rank > 1 || applied != null;
                if (rank > 1) {
                    clan.ranks.remove(me);
                } else if (applied != null) {
                    applied.applicants.remove(me);
                }
                s.send(0x0F000580, new StubOut().bool(ok));
                return true;
            }
            case 0x0F000600:
                if (rank == 1) {
                    w.clans.remove(clan);
                }
                s.send(0x0F000680, new StubOut().bool(rank == 1));
                return true;
            case 0x0F000700:
                s.send(0x0F000780, new StubOut().utf(clan != null ? clan.name : "").u8(rank));
                return true;
            case 0x0F000800: {
                int page = in.i16();
                List<Integer> ids = clan == null ? new ArrayList<Integer>() : new ArrayList<Integer>(clan.ranks.keySet());
                StubOut out = new StubOut().u8(rank).i32(ids.size()).i16(page);
                s.send(0x0F000880, rows(out, w, ids, page, clan == null ? null : clan.ranks));
                return true;
            }
            case 0x0F000900: {
                int action = in.u8();
                Integer id = Integer.valueOf(in.i32());
                int newRank = in.u8();
                Integer had = clan == null ? null : clan.ranks.get(id);
                int result = 0;
                if (action == 4) {
                    result = rank != 1 ? 8 : had == null || had.intValue() != 2 ? 11 : 10;
                    if (result == 10) {
                        clan.ranks.put(id, Integer.valueOf(1));
                        clan.ranks.put(me, Integer.valueOf(2));
                    }
                } else if (rank > 0 && had != null && rank < had.intValue()) {
                    if (action == 3) {
                        clan.ranks.remove(id);
                        result = 1;
                    } else if ((action == 1 || action == 2) && newRank > rank && newRank <= 3) {
                        result = newRank == 2 && count(clan, 2) >= StubWorld.ELDERS ? 5 : 1;
                        if (result == 1) {
                            clan.ranks.put(id, Integer.valueOf(newRank));
                        }
                    }
                }
                s.send(0x0F000980, new StubOut().u8(result));
                return true;
            }
            case 0x0F000B00: {
                int page = in.i16();
                List<Integer> ids = rank == 1 || rank == 2 ? clan.applicants : new ArrayList<Integer>();
                s.send(0x0F000B80, rows(new StubOut().i32(ids.size()).i16(page), w, ids, page, null));
                return true;
            }
            case 0x0F000C00: {
                Integer id = Integer.valueOf(in.i32());
                int action = in.u8();
                boolean ok = (rank == 1 || rank == 2) && clan.applicants.contains(id)
                        && (action != 1 || clan.ranks.size() < StubWorld.CLAN_SIZE);
                if (ok) {
                    clan.applicants.remove(id);
                    if (action == 1) {
                        clan.ranks.put(id, Integer.valueOf(3));
                    }
                }
                s.send(0x0F000C80, new StubOut().bool(ok));
                return true;
            }
            default:
                return false;
            }
        }
    }

    /** The rows of one page (from 1): id, name, then the rank, or the level when ranks is null. */
    private static StubOut rows(StubOut out, StubWorld w, List<Integer> ids, int page, Map<Integer, Integer> ranks) {
        int from = Math.max(0, (page - 1) * PAGE);
        int to = Math.min(ids.size(), from + PAGE);
        out.u8(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            StubWorld.Role r = w.role(ids.get(i).intValue());
            out.i32(r.id).utf(r.name).u8(ranks != null ? ranks.get(ids.get(i)).intValue() : r.level);
        }
        return out;
    }

    private static int count(StubWorld.Clan c, int rank) {
        int n = 0;
        for (Integer r : c.ranks.values()) {
            if (r.intValue() == rank) {
                n++;
            }
        }
        return n;
    }
}

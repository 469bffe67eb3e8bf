/*
 * Part of the stand-in for the game's server (the real one does not exist): module 6, the team
 * (TeamManager.buildPacket / handlePacket, reached through FriendManager), kept in StubWorld.
 *   0x06000200 (u8 action, u8 mode, then i32 role id for mode 0 or UTF role name for mode 1):
 *     action 1 invites: the invited player gets 0x06000180 u8 its role (0), u8 -1, u8 0, i32 team
 *     id (0 before the team exists), UTF inviter name; the inviter gets 0x06000180 u8 role, u8 0,
 *     u8 reason when it cannot be done (3 team full, 5 not online, 6 in another team, 8 busy with
 *     another invitation, 9 the inviter is not the leader). Action 2 (leader) puts the member out:
 *     0x06000280 i32 its id to every member and to it. Action 3 (leader) hands the lead over:
 *     0x06000380 i32 the new leader's id, u8 1 to every member.
 *   0x06000100 (u8 answer, i32 team id) answers the invitation: 1 joins the inviter's team (made
 *     now when the inviter has none): the new member gets 0x06000180 u8 2, u8 n, n member records
 *     of the others, each other member gets 0x06000180 u8 its role, u8 1, the new member's record.
 *     A record: u8 role (1 leader, 2 member), u8 kind 1, u8 realm, u8 race, i32 id, UTF name,
 *     u8 0, i32 max HP, i32 HP, i32 max MP, i32 MP, i32 x, i32 y (pixels). Any other answer tells
 *     the inviter 0x06000180 u8 role, u8 0, then u8 4 and UTF name (refused) or u8 8 (busy, answer
 *     2); a team already full gives the new member u8 0, u8 0, u8 3 and a team its inviter has
 *     left gives u8 0, u8 0, u8 7.
 *   0x06000300 (u8 action) leaves: action 1 (the leader) ends the team, each member gets
 *     0x06000280 i32 its own id; otherwise 0x06000280 i32 the leaver's id goes to every member and
 *     to the leaver, and a leader left alone gets its own id too (the team ends).
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StubTeamModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        Integer me = Integer.valueOf(s.role.id);
        synchronized (w) {
            StubWorld.Team team = w.teams.get(me);
            int myRole = role(team, me);
            switch (cmd) {
            case 0x06000200: {
                int action = in.u8();
                int mode = in.u8();
                StubWorld.Role r = mode == 0 ? w.role(in.i32()) : w.roleNamed(in.utf());
                StubSession to = r == null ? null : w.player(r.id);
                if (action == 1) {
                    int reason = myRole == 2 ? 9 : team != null && team.members.size() >= StubWorld.TEAM_SIZE ? 3
                            : to == null || to == s ? 5 : w.teams.containsKey(Integer.valueOf(r.id)) ? 6
                            : w.teamInvites.containsKey(Integer.valueOf(r.id)) ? 8 : 0;
                    if (reason != 0) {
                        s.send(0x06000180, new StubOut().u8(myRole).u8(0).u8(reason));
                    } else {
                        w.teamInvites.put(Integer.valueOf(r.id), me);
                        StubSession.sendQuietly(to, 0x06000180, new StubOut().u8(0).u8(-1).u8(0)
                                .i32(team != null ? team.id : 0).utf(s.role.name).toBytes());
                    }
                } else if (myRole == 1 && r != null && team.members.contains(Integer.valueOf(r.id))) {
                    if (action == 2) {
                        tellAll(w, team, 0x06000280, new StubOut().i32(r.id).toBytes());
                        drop(w, team, r.id);
                    } else if (action == 3) {
                        team.members.remove(Integer.valueOf(r.id));
                        team.members.add(0, Integer.valueOf(r.id));
                        tellAll(w, team, 0x06000380, new StubOut().i32(r.id).u8(1).toBytes());
                    }
                }
                return true;
            }
            case 0x06000100: {
                int answer = in.u8();
                in.i32();
                Integer from = w.teamInvites.remove(me);
                StubSession inviter = from == null ? null : w.player(from.intValue());
                if (inviter == null) {
                    return true;
                }
                StubWorld.Team t = w.teams.get(from);
                int inviterRole = role(t, from);
                if (answer != 1) {
                    StubOut out = new StubOut().u8(inviterRole).u8(0);
                    StubSession.sendQuietly(inviter, 0x06000180,
                            (answer == 2 ? out.u8(8) : out.u8(4).utf(s.role.name)).toBytes());
                    return true;
                }
                if (team != null || inviterRole == 2) {
                    s.send(0x06000180, new StubOut().u8(myRole).u8(0).u8(team != null ? 6 : 7));
                    return true;
                }
                if (t == null) {
                    t = w.newTeam(from.intValue());
                } else if (t.members.size() >= StubWorld.TEAM_SIZE) {
                    s.send(0x06000180, new StubOut().u8(0).u8(0).u8(3));
                    return true;
                }
                StubOut others = new StubOut().u8(2).u8(t.members.size());
                for (int i = 0; i < t.members.size(); i++) {
                    record(others, w, t, t.members.get(i).intValue());
                }
                t.members.add(me);
                w.teams.put(me, t);
                s.send(0x06000180, others);
                for (int i = 0; i < t.members.size() - 1; i++) {
                    int id = t.members.get(i).intValue();
                    StubSession o = w.player(id);
                    if (o != null) {
                        StubSession.sendQuietly(o, 0x06000180,
                                record(new StubOut().u8(role(t, Integer.valueOf(id))).u8(1), w, t, s.role.id).toBytes());
                    }
                }
                return true;
            }
            case 0x06000300: {
                in.u8();
                if (team == null) {
                    return true;
                }
                if (myRole == 1) {
                    List<Integer> all = new ArrayList<Integer>(team.members);
                    for (int i = 0; i < all.size(); i++) {
                        int id = all.get(i).intValue();
                        tell(w, id, 0x06000280, new StubOut().i32(id).toBytes());
                        w.teams.remove(all.get(i));
                    }
                } else {
                    tellAll(w, team, 0x06000280, new StubOut().i32(s.role.id).toBytes());
                    drop(w, team, s.role.id);
                }
                return true;
            }
            default:
                return false;
            }
        }
    }

    /** 1 for the leader of the team, 2 for another member, 0 for none. */
    private static int role(StubWorld.Team t, Integer id) {
        return t == null ? 0 : t.members.get(0).equals(id) ? 1 : 2;
    }

    private static StubOut record(StubOut out, StubWorld w, StubWorld.Team t, int id) {
        StubWorld.Role r = w.role(id);
        return out.u8(role(t, Integer.valueOf(id))).u8(1).u8(r.type <= 3 ? 1 : 2).u8(r.race).i32(r.id).utf(r.name)
                .u8(0).i32(StubSceneModule.maxHp(r)).i32(StubSceneModule.maxHp(r)).i32(50).i32(50).i32(r.x).i32(r.y);
    }

    private static void tell(StubWorld w, int id, int cmd, byte[] body) {
        StubSession o = w.player(id);
        if (o != null) {
            StubSession.sendQuietly(o, cmd, body);
        }
    }

    private static void tellAll(StubWorld w, StubWorld.Team t, int cmd, byte[] body) {
        for (int i = 0; i < t.members.size(); i++) {
            tell(w, t.members.get(i).intValue(), cmd, body);
        }
    }

    /** Takes the member out; a leader left alone is told its own id and the team ends. */
    private static void drop(StubWorld w, StubWorld.Team t, int id) {
        t.members.remove(Integer.valueOf(id));
        w.teams.remove(Integer.valueOf(id));
        if (t.members.size() == 1) {
            Integer last = t.members.get(0);
            tell(w, last.intValue(), 0x06000280, new StubOut().i32(last.intValue()).toBytes());
            w.teams.remove(last);
        }
    }
}

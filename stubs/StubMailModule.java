/*
 * Part of the stand-in for the game's server (the real one does not exist): module 11, mail
 * (MailManager.buildPacket / handleServerMessage). Each role has a mailbox in StubWorld; a mail's
 * index is its place in the list the client was last sent.
 *   0x0B000700 open the mailbox -> 0x0B000480 i32 money, i16 postage without attachment, i16
 *     postage with one, the 36 bag records, u8 n, n x (i32 id, UTF name): the role's friends.
 *   0x0B000200 list -> 0x0B000180 u8 n, n x (UTF title, u8 unread, u8 has an item).
 *   0x0B000300 read (u8 index) -> 0x0B000280 UTF sender, UTF text, i32 money, u8 -1 or (u8 0,
 *     UTF item name, u8 count, u8 0); the mail is read from then on.
 *   0x0B000100 send (UTF recipient, UTF title, UTF text, i32 money, u8 bag slot or -1, u8 count,
 *     i16 item id) -> 0x0B000380 u8: 1 sent (postage and money are taken, the item leaves the bag
 *     and the recipient, when in the world, gets 0x0B000880 1), 2 the recipient's mailbox is
 *     full, 3 money below postage plus the money sent, 4 no such recipient, 6 the item is not in
 *     that bag slot (the client's "unknown error").
 *   0x0B000400 take the money (u8 index) -> 0x0B000680 u8 1 taken, 0 none.
 *   0x0B000500 take the item (u8 index) -> 0x0B000580 u8 1 taken (into the first empty bag slot)
 *     or 0 (no item, or the bag is full), u8 0.
 *   0x0B000600 delete (u8 index) -> 0x0B000780 u8 1 deleted, 0 no such mail.
 *   0x0B000900 delete all -> 0x0B000180 the list, now empty.
 */
import java.io.IOException;
import java.util.List;

public final class StubMailModule implements StubModule {
    static final int POSTAGE = 10;
    static final int POSTAGE_WITH_ITEM = 30;

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        StubWorld.Role me = s.role;
        synchronized (w) {
            List<StubWorld.Mail> box = w.mailbox(me);
            switch (cmd) {
            case 0x0B000700: {
                StubOut out = new StubOut().i32(me.money).i16(POSTAGE).i16(POSTAGE_WITH_ITEM);
                for (int i = 0; i < me.bag.length; i++) {
                    StubWorld.Item.write(out, me.bag[i]);
                }
                List<Integer> friends = StubWorld.listOf(w.friends, me.id);
                out.u8(friends.size());
                for (int i = 0; i < friends.size(); i++) {
                    StubWorld.Role f = w.role(friends.get(i).intValue());
                    out.i32(friends.get(i).intValue()).utf(f == null ? "" : f.name);
                }
                s.send(0x0B000480, out);
                return true;
            }
            case 0x0B000200:
            case 0x0B000900: {
                if (cmd == 0x0B000900) {
                    box.clear();
                }
                StubOut out = new StubOut().u8(box.size());
                for (int i = 0; i < box.size(); i++) {
                    StubWorld.Mail m = box.get(i);
                    out.utf(m.title).bool(!m.read).bool(m.item != null);
                }
                s.send(0x0B000180, out);
                return true;
            }
            case 0x0B000300: {
                StubWorld.Mail m = mail(box, in.u8());
                if (m == null) {
                    return false;
                }
                m.read = true;
                StubOut out = new StubOut().utf(m.from).utf(m.text).i32(m.money);
                if (m.item == null) {
                    out.u8(-1);
                } else {
                    out.u8(0).utf(m.item.name).u8(m.item.count).u8(0);
                }
                s.send(0x0B000280, out);
                return true;
            }
            case 0x0B000100: {
                String to = in.utf();
                String title = in.utf();
                String text = in.utf();
                int money = in.i32();
                int slot = in.u8();
                int count = in.u8();
                int itemId = in.i16();
                StubWorld.Role role = w.roleNamed(to);
                StubWorld.Item item = slot >= 0 && slot < me.bag.length ? me.bag[slot] : null;
                int cost = money + (slot >= 0 ? POSTAGE_WITH_ITEM : POSTAGE);
                int result;
                if (role == null) {
                    result = 4;
                } else if (w.mailbox(role).size() >= StubWorld.MAILBOX_SIZE) {
                    result = 2;
                } else if (money < 0 || me.money < cost) {
                    result = 3;
                } else if (slot >= 0 && (item == null || item.id != itemId || count < 1 || count > item.count)) {
                    result = 6;
                } else {
                    StubWorld.Item sent = null;
                    if (item != null) {
                        sent = StubWorld.copy(item, count);
                        StubWorld.take(me.bag, slot, count);
                    }
                    me.money -= cost;
                    w.mailbox(role).add(new StubWorld.Mail(me.name, title, text, money, sent));
                    StubSession other = w.player(role.id);
                    if (other != null) {
                        StubSession.sendQuietly(other, 0x0B000880, new StubOut().u8(1).toBytes());
                    }
                    result = 1;
                }
                s.send(0x0B000380, new StubOut().u8(result));
                return true;
            }
            case 0x0B000400: {
                StubWorld.Mail m = mail(box, in.u8());
                boolean ok = m != null && m.money > 0;
                if (ok) {
                    me.money += m.money;
                    m.money = 0;
                }
                s.send(0x0B000680, new StubOut().bool(ok));
                return true;
            }
            case 0x0B000500: {
                StubWorld.Mail m = mail(box, in.u8());
                boolean ok = m != null && m.item != null && StubWorld.put(me.bag, m.item) >= 0;
                if (ok) {
                    m.item = null;
                }
                s.send(0x0B000580, new StubOut().bool(ok).u8(0));
                return true;
            }
            case 0x0B000600: {
                int index = in.u8();
                boolean ok = mail(box, index) != null;
                if (ok) {
                    box.remove(index);
                }
                s.send(0x0B000780, new StubOut().bool(ok));
                return true;
            }
            default:
                return false;
            }
        }
    }

    private static StubWorld.Mail mail(List<StubWorld.Mail> box, int index) {
        return index >= 0 && index < box.size() ? box.get(index) : null;
    }

    /** Sends a mail from the game itself (the auction's results): no postage, no check. */
    static void system(StubWorld w, StubWorld.Role to, String title, String text, int money, StubWorld.Item item) {
        synchronized (w) {
            w.mailbox(to).add(new StubWorld.Mail("System", title, text, money, item));
            StubSession s = w.player(to.id);
            if (s != null) {
                StubSession.sendQuietly(s, 0x0B000880, new StubOut().u8(1).toBytes());
            }
        }
    }
}

/*
 * Drives the scene handler with hand-built frames and then checks EntityManager. Each frame goes
 * to ByteArray.handlePacket while GameScreen2.instance's lock is held. A spawn record for id 7001
 * must produce a Monster carrying the record's name and hit points. A removal record for the same
 * id must leave no entity found.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Module 2, the scene: a spawn record makes its entity and adds it to EntityManager; a removal takes it away. */
public class SceneTest {

    private static void receive(PacketBuffer frame) {
        synchronized (GameScreen2.instance) {
            ByteArray.handlePacket(frame.toByteArray());
        }
    }

    /**
     * Every frame opens with two bytes and then the four-byte command; both commands used here
     * carry 0x02 in their top byte.
     */
    private static PacketBuffer frame(int cmd) {
        PacketBuffer b = new PacketBuffer();
        b.writeByte(8);
        b.writeByte(0);
        b.writeInt(cmd);
        return b;
    }

    @Test
    public void spawnAddsAMonsterAndRemovalTakesItAway() throws Exception {
        Emulator.start();
        PacketBuffer spawn = frame(0x02000380);
        spawn.writeByte(2);
        spawn.writeInt(7001);
        spawn.writeInt(200);
        spawn.writeInt(105);
        spawn.writeByte(1);
        spawn.writeByte(3);
        spawn.writeUTF("\u72fc");
        spawn.writeInt(50);
        spawn.writeInt(40);
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeInt(0);
        receive(spawn);
        GameObj monster = EntityManager.findById(7001);
        assertTrue(monster instanceof Monster);
        assertEquals("\u72fc", monster.name);
        assertEquals(50, monster.maxHp);
        assertEquals(40, monster.hp);

        PacketBuffer removal = frame(0x02000480);
        removal.writeInt(7001);
        removal.writeByte(0);
        receive(removal);
        assertNull(EntityManager.findById(7001));
    }
}

/*
 * Part of the stand-in for the game's server (the real one does not exist): the socket game
 * server. It accepts the client's connections on loopback and runs one StubSession per
 * connection. The answers are grouped by message module (the high byte of the code), one
 * StubModule per module; a new module's answers are added by writing its class and registering
 * it below.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class StubGameServer implements Runnable {
    private final StubWorld world;
    private final ServerSocket socket;
    private final Map<Integer, StubModule> modules = new HashMap<Integer, StubModule>();
    private final Thread thread;
    private volatile boolean running = true;

    private StubGameServer(StubWorld world, ServerSocket socket) {
        this.world = world;
        this.socket = socket;
        modules.put(Integer.valueOf(1), new StubLoginModule());
        modules.put(Integer.valueOf(2), new StubSceneModule());
        modules.put(Integer.valueOf(3), new StubPetModule());
        modules.put(Integer.valueOf(4), new StubItemModule());
        modules.put(Integer.valueOf(5), new StubChatModule());
        modules.put(Integer.valueOf(6), new StubTeamModule());
        modules.put(Integer.valueOf(7), new StubSkillModule());
        modules.put(Integer.valueOf(8), new StubAttributeModule());
        modules.put(Integer.valueOf(9), new StubNpcModule());
        modules.put(Integer.valueOf(10), new StubEquipModule());
        modules.put(Integer.valueOf(11), new StubMailModule());
        modules.put(Integer.valueOf(12), new StubFriendModule());
        modules.put(Integer.valueOf(13), new StubTradeModule());
        modules.put(Integer.valueOf(14), new StubAuctionModule());
        modules.put(Integer.valueOf(15), new StubClanModule());
        modules.put(Integer.valueOf(16), new StubDuelModule());
        modules.put(Integer.valueOf(32), new StubMapModule());
        modules.put(Integer.valueOf(64), new StubMarriageModule());
        modules.put(Integer.valueOf(80), new StubMallModule());
        modules.put(Integer.valueOf(96), new StubActivityModule());
        modules.put(Integer.valueOf(112), new StubServiceModule());
        thread = new Thread(this, "stand-in game server");
    }

    public static StubGameServer start(StubWorld world, InetAddress bind, int port) throws IOException {
        StubGameServer server = new StubGameServer(world, new ServerSocket(port, 16, bind));
        server.thread.start();
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public StubModule module(int module) {
        return modules.get(Integer.valueOf(module));
    }

    public void join() throws InterruptedException {
        thread.join();
    }

    public void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        for (StubSession s : world.sessions()) {
            s.close();
        }
    }

    public void run() {
        while (running) {
            try {
                Socket client = socket.accept();
                StubSession session = new StubSession(world, this, client);
                world.addSession(session);
                Thread t = new Thread(session, "stand-in session " + client.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }
}

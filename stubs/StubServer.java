/*
 * Stand-in for the game's server (the real one does not exist): starts the HTTP account service
 * and the socket game server on loopback, sharing one in-memory StubWorld. Plain Java SE 8.
 *
 * Start: java -cp target/test-classes StubServer <httpPort> <gamePort>   (0 = any free port)
 * The client reaches the HTTP service as its HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=<httpPort>); the game socket is named in the server list the service returns.
 */
import java.io.IOException;
import java.net.InetAddress;

public final class StubServer {
    public static final String HOST = "127.0.0.1";

    private final StubWorld world;
    private final StubAccountService accounts;
    private final StubGameServer game;

    private StubServer(StubWorld world, StubAccountService accounts, StubGameServer game) {
        this.world = world;
        this.accounts = accounts;
        this.game = game;
    }

    /** Starts both services on loopback; a port of 0 picks a free one. */
    public static StubServer start(int httpPort, int gamePort) throws IOException {
        InetAddress loopback = InetAddress.getByName(HOST);
        StubWorld world = new StubWorld();
        StubGameServer game = StubGameServer.start(world, loopback, gamePort);
        StubAccountService accounts;
        try {
            accounts = StubAccountService.start(world, loopback, httpPort, HOST, game.getPort());
        } catch (IOException e) {
            game.stop();
            throw e;
        }
        return new StubServer(world, accounts, game);
    }

    public StubWorld getWorld() {
        return world;
    }

    public StubAccountService getAccountService() {
        return accounts;
    }

    public StubGameServer getGame() {
        return game;
    }

    public int getHttpPort() {
        return accounts.getPort();
    }

    public int getGamePort() {
        return game.getPort();
    }

    public void stop() {
        accounts.stop();
        game.stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java StubServer <httpPort> <gamePort>");
            System.exit(2);
        }
        final StubServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        System.out.println("stand-in server ready: http proxy " + HOST + ":" + server.getHttpPort()
                + ", game socket " + HOST + ":" + server.getGamePort());
        System.out.flush();
        server.game.join();
    }
}

package com.fenlefen.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.dwe.Service;

/** A7: the gateway's start installs the factory; RMI calls connect through it with the timeout. */
class RMISocketConnectionTimeoutFactoryTest {
    static final InetAddress LO = InetAddress.getLoopbackAddress();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The path is relative to the working directory. A copy is used so the gateway works on a
        // file inside the temporary directory.
        Service.start(Files.copy(Path.of("004_fenlefen/src/main/resources/conf/gateway.xml"), dir.resolve("gw.xml")).toFile());
    }

    @Test
    void rmiCallsConnectThroughTheFactoryWithTheTimeout() throws Exception {
        // Starting the gateway has already installed the factory as the JVM-wide RMI socket
        // factory.
        assertInstanceOf(RMISocketConnectionTimeoutFactory.class, RMISocketFactory.getSocketFactory());
        int[] port = new int[1];
        // Port 0 lets the OS choose; the factory binds the registry to loopback and records the
        // real port.
        Registry reg = LocateRegistry.createRegistry(0, null, p -> {
            ServerSocket s = new ServerSocket(p, 50, LO);
            port[0] = s.getLocalPort();
            return s;
        });
        List<Socket> queued = new ArrayList<>();
        try (ServerSocket full = new ServerSocket(0, 1, LO)) {
            // The registry binds itself so that a list over a client connection has one known name
            // to return.
            reg.rebind("probe", reg);
            // A call that must succeed, showing RMI connects normally through the installed
            // factory.
            assertEquals(List.of("probe"), List.of(LocateRegistry.getRegistry(LO.getHostAddress(), port[0]).list()));
            // a listener that never accepts: once its queue is full, connects are not answered
            for (int i = 0; i < 8 && queued.size() == i; i++) {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(LO, full.getLocalPort()), 300);
                    queued.add(s);
                } catch (SocketTimeoutException e) {
                    s.close();
                }
            }
            // If all 8 connected, nothing would hang and the RMI timeout could not be measured.
            assertTrue(queued.size() < 8, "the listen queue does not fill up");
            long t0 = System.nanoTime();
            // The 20 s bound fails the test instead of hanging if the connect timeout is not
            // applied.
            RemoteException e = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(RemoteException.class,
                () -> LocateRegistry.getRegistry(LO.getHostAddress(), full.getLocalPort()).list()));
            long ms = (System.nanoTime() - t0) / 1_000_000;
            // The cause must be a connect timeout, not a refusal or another I/O error.
            assertInstanceOf(SocketTimeoutException.class, e.getCause(), e.toString());
            int timeout = RMISocketConnectionTimeoutFactory.getTimeout();
            // Elapsed time may fall 50 ms short of the configured timeout and may be up to 2 s
            // over it.
            assertTrue(ms >= timeout - 50 && ms < timeout + 2000, ms + " ms, timeout " + timeout);
        } finally {
            for (Socket s : queued) {
                s.close();
            }
            // A forced unexport releases the registry's port even while calls are pending.
            UnicastRemoteObject.unexportObject(reg, true);
        }
    }
}

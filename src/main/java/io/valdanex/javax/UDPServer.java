/*
 * Ends the JVM with status 143 when datagrams on a loopback UDP port stop arriving. daemon starts
 * a checker thread and a receiver thread, both daemons. For every packet, the receiver records the
 * time and resets the miss counter. The checker wakes every 100 ms; once a packet has arrived,
 * each wake-up more than 100 ms after the last packet counts as a miss, and at 20 misses it exits.
 */
package io.valdanex.javax;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 连续20次检查（每100毫秒一次）收不到UDP消息就结束当前jvm
 * 
 * 
 */
public class UDPServer {
    // Shared by the receiver and checker threads, and changed only under the class lock.
    private static volatile long lastDataReceivedTime = 0;
    private static volatile int lostCount = 0;

    public static void daemon(int port) {
        UDPServer.checkStatus();

        Runnable runnable = () -> {
            try {
                InetAddress ia = InetAddress.getByName("127.0.0.1");
                // If binding fails, the exception is printed and the receiver ends; with no packet
                // recorded, the checker then never exits.
                DatagramSocket ds = new DatagramSocket(port, ia);

                while (true) {
                    // Packet contents are never read, so any datagram counts as a heartbeat.
                    byte[] buffer = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    ds.receive(packet);

                    synchronized (UDPServer.class) {
                        lastDataReceivedTime = System.currentTimeMillis();
                        lostCount = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        Thread thread = new Thread(runnable);
        thread.setDaemon(true);

        thread.start();

    }

    private static void checkStatus() {

        Runnable runnable = () -> {

            while (true) {

                // While the time is still 0, meaning no packet yet, nothing is counted, so silence
                // from the start never triggers an exit.
                if (lastDataReceivedTime > 0) {

                    // The limit is tested before counting, so the exit happens on the wake-up
                    // after the 20th miss, a little over two seconds after the last packet.
                    if (lostCount >= Constants.FAILED_CHECK_TIMES) {
                        System.exit(143);
                    }

                    synchronized (UDPServer.class) {
                        if (System.currentTimeMillis() - lastDataReceivedTime > 100) {
                            lostCount++;
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Ignore exception
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }
}

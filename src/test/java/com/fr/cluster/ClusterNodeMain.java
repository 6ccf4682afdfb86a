/*
 * Runs one cluster node driven over its standard streams. main holds a loopback server socket on
 * the port from jetty.http.port and starts the module tree from the XML. It then registers three
 * things the commands later exercise: an RPC proxy around a local Worker, whose result handler
 * records other nodes' outcomes in REMOTE; a listener on Ping.PING that records parameters in
 * EVENTS; and an "echo" connection serving String requests. After "ready" is printed, each stdin
 * line is split on spaces and dispatched by run, and its result or error is printed through
 * answer. Callbacks append to the static lists while commands read them, which is why they are
 * CopyOnWriteArrayList.
 */
package com.fr.cluster;

import com.fr.module.TestWebApp;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.ticket.FineClusterToolKit;
import com.fr.cluster.engine.transport.context.ClusterContext;
import com.fr.cluster.engine.transport.context.ClusterMessage;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiver;
import com.fr.cluster.message.ClusterClient;
import com.fr.cluster.message.ClusterServer;
import com.fr.cluster.message.components.MessageCastHandler;
import com.fr.cluster.rpc.proxy.RemoteResultHandler;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.message.impl.BaseMessagePoolImpl;
import com.fr.module.Module;
import com.fr.rpc.Invocation;
import com.fr.third.jgroups.blocks.RequestOptions;
import com.fr.third.jgroups.blocks.ResponseMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * One cluster node for the two-node tests, run in its own JVM: starts the cluster modules on the
 * web app folder of its first argument, listens on its HTTP port (jetty.http.port) as the
 * container would, builds an RPC proxy, an event listener and a connection named "echo", then
 * answers one command a line on stdin with a line "&gt;&gt; answer".
 */
public class ClusterNodeMain {

    /**
     * An event that reaches other nodes as itself.
     */
    enum Ping implements Event<String> {
        PING
    }

    /**
     * Type of the RPC proxy built in main; each call on the proxy runs the implementation given in
     * main.
     */
    public interface Worker {

        /**
         * In main's implementation, records the text in RAN and returns the id of the node that
         * ran it, so the caller learns which node produced each result.
         */
        String work(String text);

        /**
         * Throws on every node but the caller's.
         */
        void refuse(String caller);
    }

    /**
     * Every text the local Worker ran, whether the call came from this node's proxy or another
     * node's; never cleared, so "ran" shows the whole history.
     */
    private static final List<String> RAN = new CopyOnWriteArrayList<String>();
    /**
     * Other nodes' outcomes as "ID returned X" or "ID threw MESSAGE"; it accumulates across
     * commands, so later "rpc" and "refuse" answers also carry earlier entries.
     */
    private static final List<String> REMOTE = new CopyOnWriteArrayList<String>();
    /**
     * Parameters of every Ping event this node's listener received, in arrival order; read by
     * "events".
     */
    private static final List<String> EVENTS = new CopyOnWriteArrayList<String>();
    /**
     * The built proxy rather than the plain implementation, so calls on it go through the cluster.
     */
    private static Worker worker;
    /**
     * Client of the connection named "echo", built in main before "ready" is printed.
     */
    private static ClusterClient<String, String> client;

    public static void main(String[] args) throws Exception {
        // The first argument is required; without it this line throws before anything starts.
        final File webapp = new File(args[0]);
        ServerSocket http = new ServerSocket(Integer.getInteger("jetty.http.port"), 50, InetAddress.getByName("127.0.0.1"));
        Module root = TestWebApp.start("com/fr/cluster/cluster-modules.xml", webapp);
        // Captured once and final, so the anonymous classes below report the id the node had at
        // start.
        final String self = MachineMarker.currentID();
        // The local implementation is wrapped: per the tests, a call runs here and on the other
        // nodes, returns the local result, and passes each other node's outcome to the handler
        // below.
        worker = FineClusterToolKit.getInstance().getRPCProxyFactory().newBuilder((Worker) new Worker() {
            @Override
            public String work(String text) {
                RAN.add(text);
                return self;
            }

            @Override
            public void refuse(String caller) {
                // Only the node whose id equals caller returns normally. "refuse" passes this
                // node's own id, so the local run succeeds and each other node's exception reaches
                // onError.
                if (!caller.equals(self)) {
                    throw new IllegalStateException("refused on " + self);
                }
            }

            @Override
            public String toString() {
                // Throws so that "text" shows the call is not answered by the proxy itself: the
                // test expects this exception to surface unchanged.
                throw new IllegalStateException("no text");
            }
        }).setResultHandler(new RemoteResultHandler() {
            @Override
            public void onSuccess(ClusterNode node, Invocation invocation, Object result) {
                REMOTE.add(node.getID() + " returned " + result);
            }

            @Override
            public void onError(ClusterNode node, Invocation invocation, Throwable error) {
                REMOTE.add(node.getID() + " threw " + error.getMessage());
            }
        }).build();
        EventDispatcher.listen(Ping.PING, new Listener<String>() {
            @Override
            public void on(Event event, String param) {
                EVENTS.add(param);
            }
        });
        // Serves requests on the "echo" connection; a request of exactly "refuse" throws, which
        // gives the failure path that "sendlater" checks.
        client = FineClusterToolKit.getInstance().getConnectionFactory().newBuilder(new ClusterServer<String, String>() {
            @Override
            public String handle(ClusterNode from, String request) {
                if (request.equals("refuse")) {
                    throw new IllegalStateException("refused");
                }
                // Format the tests match, e.g. "B answers hi from A" when node A sends "hi" to
                // node B.
                return self + " answers " + request + " from " + from.getID();
            }
        }).setName("echo").build();
        // Printed only after the proxy, listener and connection exist, because NodeProcess sends
        // its first command as soon as it reads this line.
        answer("ready " + self);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Ends on "stop" or at end of input, which is what a closed stdin gives.
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                // A single space separates the arguments, so no argument can contain one; a
                // missing argument throws and is reported below.
                answer(run(line.split(" ")));
            } catch (Throwable e) {
                // Catching Throwable keeps the loop alive; the line carries the exception's
                // toString, e.g. "error java.lang.IllegalStateException: no text".
                answer("error " + e);
            }
        }
        // Modules stop before the socket closes. System.exit then ends the JVM even if threads
        // started by the modules are still running.
        root.stop();
        http.close();
        answer("stopped");
        System.exit(0);
    }

    private static String run(String[] command) throws Exception {
        switch (command[0]) {
            case "view":
                List<String> ids = new ArrayList<String>();
                // Ids are passed through sorted, so both nodes print the same string whatever
                // order the view lists them in.
                for (ClusterNode node : ClusterBridge.getView().listNodes()) {
                    ids.add(node.getID());
                }
                return sorted(ids);
            case "lock":
                // Prints "true" or "false". The lock is looked up by name, so both nodes contend
                // for the same key.
                return String.valueOf(ClusterBridge.getLockFactory().get(command[1]).tryLock());
            case "unlock":
                ClusterBridge.getLockFactory().get(command[1]).unlock();
                return "unlocked";
            case "rename":
                ClusterBridge.getCluster().setNodeName(MachineMarker.currentID(), command[1]);
                return "renamed";
            case "name":
                return ClusterBridge.getView().getNodeById(command[1]).getName();
            case "alive":
                return String.valueOf(ClusterBridge.getMemberDetector().alive(ClusterBridge.getView().getNodeById(command[1])));
            case "others":
                return String.valueOf(ClusterBridge.getMemberDetector().isExistOtherNode());
            case "publish":
                ClusterBridge.getMemberPublishCenter().publish(command[1], command[2]);
                return "published";
            case "read":
                return ClusterBridge.getMemberPublishCenter().getPublishMessage(command[1], command[2]);
            case "share":
                ClusterBridge.getSharedMemoryStore().put(command[1], command[2]);
                // Prints whether this node owns the key after the put; per the tests, the first
                // node to put a key owns it.
                return String.valueOf(ClusterBridge.getSharedMemoryStore().isSelf(command[1]));
            case "messages":
                return BaseMessagePoolImpl.getInstance().getMessages().toString();
            case "rpc":
                // The local result (this node's id) comes first, then the REMOTE list, e.g. "A [B
                // returned B]".
                return worker.work(command[1]) + " " + REMOTE;
            case "refuse":
                worker.refuse(MachineMarker.currentID());
                return REMOTE.toString();
            case "text":
                return worker.toString();
            case "sendlater":
                // A queue of capacity 1 hands the callback's text to this thread. poll gives up
                // after 5 s and returns null, so a timeout prints "null" without "answered" in
                // front.
                final ArrayBlockingQueue<String> answered = new ArrayBlockingQueue<String>(1);
                client.send(ClusterBridge.getView().getNodeById(command[1]), command[2], response -> answered.put("answered " + response));
                return String.valueOf(answered.poll(5, TimeUnit.SECONDS));
            case "ran":
                return RAN.toString();
            case "fire":
                // Goes through the cluster's event trigger instead of EventDispatcher directly;
                // the tests expect the listener on each node to see it once.
                ClusterBridge.getCluster().getClusterEventTrigger(null).fire(Ping.PING, command[1]);
                return "fired";
            case "events":
                return EVENTS.toString();
            case "send":
                return client.send(ClusterBridge.getView().getNodeById(command[1]), command[2]);
            case "cast":
                // Only the answers are kept, sorted; the nodes that gave them are dropped.
                return answers(client.cast(command[1]));
            case "castlater":
                final ArrayBlockingQueue<String> done = new ArrayBlockingQueue<String>(1);
                client.cast(command[1], new MessageCastHandler<String>() {
                    @Override
                    public void done(Map<ClusterNode, String> responses) throws Exception {
                        done.put(answers(responses));
                    }
                });
                // take has no timeout, so unlike "sendlater" this command waits until the handler
                // runs.
                return done.take();
            case "nobody":
                // Sends straight through the message sender to a receiver id "nobody", which
                // nothing registers, with a one-byte payload, waiting for all responses up to 5000
                // ms.
                ClusterMessage answer = ((ClusterContext) FineClusterToolKit.getInstance().getConnectionFactory()).getMessageSender()
                        .send(ClusterBridge.getView().getNodeById(command[1]), new ClusterMessageReceiver() {
                            @Override
                            public String getID() {
                                return "nobody";
                            }

                            @Override
                            public ClusterMessage handle(ClusterNode from, ClusterMessage message) {
                                return message;
                            }
                        }, ClusterMessage.wrap(new byte[]{1}), new RequestOptions(ResponseMode.GET_ALL, 5000));
                // Tells the not-ready reply apart from any other answer.
                return ClusterMessage.nodeNotReady().equals(answer) ? "not ready" : "answered";
            default:
                return "unknown " + command[0];
        }
    }

    /**
     * Collects only the response values and sorts them, so the output does not depend on map
     * order.
     */
    private static String answers(Map<ClusterNode, String> responses) {
        List<String> list = new ArrayList<String>();
        for (Map.Entry<ClusterNode, String> entry : responses.entrySet()) {
            list.add(entry.getValue());
        }
        return sorted(list);
    }

    /**
     * TreeMap both sorts and drops duplicates: ["b","a","b"] gives "a,b", and an empty list gives
     * "".
     */
    private static String sorted(List<String> list) {
        TreeMap<String, String> map = new TreeMap<String, String>();
        for (String item : list) {
            map.put(item, item);
        }
        return String.join(",", map.keySet());
    }

    private static void answer(String text) {
        // The ">> " prefix lets NodeProcess.answer skip any other stdout lines; the flush pushes
        // the line through the pipe at once.
        System.out.println(">> " + text);
        System.out.flush();
    }
}

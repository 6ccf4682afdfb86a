package com.fr.workspace.engine.rpc;

import com.fr.rpc.Invocation;
import com.fr.rpc.Result;
import com.fr.rpc.serialization.InvocationSerializer;
import com.fr.rpc.serialization.ResultSerializer;
import com.fr.serialization.Serializer;
import com.fr.serialization.SerializerHelper;
import com.fr.serialization.SerializerSummaryAdaptor;
import com.fr.workspace.engine.channel.WorkspaceChannel;

/**
 * Runs calls on the remote workspace: the call is serialised with the registered serializers,
 * sent through the channel, and the server's answer read back. A failure on the way becomes the
 * result's error.
 */
public class WorkspaceInvoker {

    private final WorkspaceChannel channel;

    public WorkspaceInvoker(WorkspaceChannel channel) {
        this.channel = channel;
    }

    public Result invoke(Invocation invocation) {
        try {
            Serializer<Object> serializer = SerializerSummaryAdaptor.get();
            byte[] request = SerializerHelper.serialize(invocation, new InvocationSerializer(serializer));
            return SerializerHelper.deserialize(channel.send(request), new ResultSerializer(serializer));
        } catch (Exception e) {
            return Result.error(e);
        }
    }
}

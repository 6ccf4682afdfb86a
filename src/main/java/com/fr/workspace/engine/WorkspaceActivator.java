/*
 * Module activator that wires the local workspace engine. prepare contributes three built-in RPC
 * registrations and an input-stream serializer. start attaches an executor to the RPC key that
 * validates each registration and mirrors it into FineObjectPool, removing it again on end, then
 * installs the connector, factory, resource adaptor and a version string into WorkContext. stop
 * clears the pool and resets those WorkContext settings.
 */
package com.fr.workspace.engine;

import com.fr.base.io.FileAssistUtils;
import com.fr.base.io.FileAssistUtilsOperator;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.extension.Prepare;
import com.fr.module.listener.AbstractStableKeyExecutor;
import com.fr.serialization.CommonSerializer;
import com.fr.serialization.CommonSerializerKey;
import com.fr.workspace.WorkContext;
import com.fr.workspace.base.WorkspaceAPI;
import com.fr.workspace.base.WorkspaceKey;
import com.fr.workspace.engine.base.FineObjectPool;
import com.fr.workspace.engine.client.FineWorkspaceConnector;
import com.fr.workspace.engine.client.heartbeart.FineWorkspaceHeartbeat;
import com.fr.workspace.engine.client.heartbeart.WorkspaceHeartbeat;
import com.fr.workspace.engine.resource.FineWorkResource;
import com.fr.workspace.engine.resource.FineWorkResourceAdaptor;
import com.fr.workspace.pool.WorkRPCRegister;
import com.fr.workspace.pool.WorkRPCType;
import com.fr.workspace.resource.WorkResource;

public class WorkspaceActivator extends Activator implements Prepare {
    /**
     * Version prefix; start appends the RPC registration count after a "#".
     */
    private static final String versionNum = "01";

    public void start() {
        // singleStart handles each registration and singleEnd each removal, keeping FineObjectPool
        // in step with the RPC key.
        executeMutable(WorkspaceKey.RPC, new AbstractStableKeyExecutor<WorkRPCRegister>() {
            protected void singleStart(WorkRPCRegister register) {
                validate(register.getClazz());
                FineObjectPool.getInstance().add(register.getClazz(), register.getType(), register.getObject());
            }

            protected void singleEnd(WorkRPCRegister register) {
                FineObjectPool.getInstance().remove(register.getClazz());
            }
        });
        WorkContext.setConnector(FineWorkspaceConnector.getInstance());
        WorkContext.setFactory(FineWorkspaceFactory.getInstance());
        WorkContext.setWorkResource(new FineWorkResourceAdaptor());
        // With only the three registrations from prepare the version is "01#3"; any other RPC
        // registration present when start runs raises the count.
        WorkContext.setVersion(versionNum + "#" + findMutable(WorkspaceKey.RPC).size()); //version#api的数量
    }


    /**
     * Only logs: an unannotated class is still added to the pool; a null class is skipped here and
     * FineObjectPool.add ignores it as well.
     */
    private void validate(Class clazz) {
        if (clazz == null) {
            return;
        }

        WorkspaceAPI workspaceAPI = (WorkspaceAPI) clazz.getAnnotation(WorkspaceAPI.class);

        if (workspaceAPI == null) {
            FineLoggerFactory.getLogger().info("workspace service {} not annotated with @Workspace.", clazz);
        }
    }

    public void stop() {
        // Clears both pools in one step rather than relying on a singleEnd call for each
        // registration.
        FineObjectPool.getInstance().reset();
        WorkContext.setConnector(null);
        WorkContext.setFactory(null);
        WorkContext.setWorkResource(null);
        WorkContext.setVersion("");
    }

    public void prepare() {
        addMutable(WorkspaceKey.RPC,
                new WorkRPCRegister[] {
                        WorkRPCRegister.wrap(WorkRPCType.Local, WorkResource.class, FineWorkResource.getInstance()),
                        WorkRPCRegister.wrap(WorkspaceHeartbeat.class, new FineWorkspaceHeartbeat()),
                        WorkRPCRegister.wrap(FileAssistUtilsOperator.class, new FileAssistUtils())
                }
        );

        // Registers the input-stream serializer under the common serializer key alongside the RPC
        // entries.
        addMutable(CommonSerializerKey.KEY,
                new CommonSerializer[] {
                        new InputStreamSerializer()
                }
        );

    }
}

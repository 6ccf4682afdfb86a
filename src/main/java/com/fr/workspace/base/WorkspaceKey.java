/*
 * Key under which activators add and look up WorkRPCRegister entries.
 */
package com.fr.workspace.base;

import com.fr.module.BaseStableKey;
import com.fr.module.StableKey;
import com.fr.workspace.pool.WorkRPCRegister;

public interface WorkspaceKey {

    StableKey<WorkRPCRegister> RPC = new BaseStableKey<WorkRPCRegister>();
}

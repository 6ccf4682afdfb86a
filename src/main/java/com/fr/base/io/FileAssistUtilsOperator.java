package com.fr.base.io;

import com.fr.workspace.base.WorkspaceAPI;

/**
 * File help offered to remote designers. No member is called yet.
 */
@WorkspaceAPI
public interface FileAssistUtilsOperator {
}

package com.fr.workspace.pool;

/**
 * Who may reach a registered object: the local workspace, remote clients through the server, or
 * both.
 */
public enum WorkRPCType {
    Local, Server, Simple
}

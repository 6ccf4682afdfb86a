package com.fr.base.io;

/**
 * This server's file help for remote designers.
 */
public class FileAssistUtils implements FileAssistUtilsOperator {
}

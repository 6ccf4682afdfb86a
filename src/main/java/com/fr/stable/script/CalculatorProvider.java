package com.fr.stable.script;

/**
 * The formula calculator as seen from the web layer.
 */
public interface CalculatorProvider {
}

/*
 * A package-wide static holder for a maximum bitmap width and height.
 */
package velsazo.insurance.faqoflam.net;

/**
 * The largest bitmap size a hardware-accelerated canvas reported; 0 until one was drawn.
 */
public class CanvasLimits {
    static int maxWidth;
    static int maxHeight;
}

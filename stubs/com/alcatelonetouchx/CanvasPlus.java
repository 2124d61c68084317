/*
 * Stand-in for the phone maker's Canvas extension, which no package registry serves. It adds
 * nothing to MIDP's Canvas: GameCanvas uses only Canvas members through it.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas
{
}

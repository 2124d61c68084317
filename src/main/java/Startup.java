/**
 * Constructed once by GameCanvas.load() while the game initialises; it holds nothing.
 */
public final class Startup
{
}

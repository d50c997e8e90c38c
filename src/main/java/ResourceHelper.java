/**
 * Handed out by GameCanvas.createHelper(); the canvas calls no member of it.
 */
public class ResourceHelper
{
}

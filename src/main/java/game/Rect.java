/*
 * Four int edges of a rectangle, with no methods or checks.
 */
package game;

final class Rect {
	protected int left;
	protected int top;
	protected int right;
	protected int bottom;
}

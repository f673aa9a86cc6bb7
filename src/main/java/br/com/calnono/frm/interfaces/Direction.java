package br.com.calnono.frm.interfaces;

/**
 * Directions of a scroll or swipe.
 */
public enum Direction {
	UP, DOWN, LEFT, RIGHT
}

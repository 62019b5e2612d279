/*
 * Empty marker type; MainActivity implements it, so the activity can be returned as a target.
 */
package views

interface ViewHost

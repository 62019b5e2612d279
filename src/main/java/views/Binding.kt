/*
 * Empty marker type; TargetProvider maps any binding to a ViewHost.
 */
package views

interface Binding

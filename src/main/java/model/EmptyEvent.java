/*
 * Declares no fields or methods, so an instance carries no data beyond its type.
 */
package model;

public final class EmptyEvent {

}

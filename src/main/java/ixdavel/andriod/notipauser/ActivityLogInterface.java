/*
 * Declares a single callback for a fragment that has become visible.
 */
package ixdavel.andriod.notipauser;

public interface ActivityLogInterface {

    void fragmentBecameVisible();

}

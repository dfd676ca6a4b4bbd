/*
 * Declares queue operations over Collection: adding, offering, removing, polling and inspecting
 * elements.
 */
package com.evrovan.udp.os.task;

import java.util.Collection;

public interface Queue<E> extends Collection<E> {

    @Override
    boolean add(E e) ;

    boolean offer(E e) ;

    E remove() ;

    E poll() ;

    E element() ;

    E peek() ;
}

package com.fenvalin.kore.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

/**
 * Represents a list with weights
 */
public class ChancedList<R> {
    private final List<ChancedReference<R>> chancedList = Lists.newArrayList();

    /**
     * Add a new element to the list
     *
     * @param reference the element to add
     */
    public void addElement(ChancedReference<R> reference) {
        this.chancedList.add(reference);
    }

    /**
     * Get a random element that can be provided.
     * This will not return null if there are any available elements, instead it will return a
     * random element that succeeds in its chance test.
     *
     * @return a random element in the list, null if chancedList empty.
     */
    public R getRandomElement() {
        if(chancedList.isEmpty())
            return null;

        Optional<R> reference = Optional.empty();

        while(!reference.isPresent()) {
            ChancedReference<R> cr = CollUtil.getRandomElement(chancedList);
            reference = cr.getOptionally();
        }

        return reference.get();
    }

    /**
     * Get a list of all elements which succeed their chance test immediately.
     *
     * @return a list of all elements that can be provided
     */
    public List<R> getAllThatSucceed() {
        List<R> toReturn = Lists.newArrayList();
        this.chancedList.forEach(ref -> ref.getOptionally().ifPresent(toReturn::add));
        return toReturn;
    }
}

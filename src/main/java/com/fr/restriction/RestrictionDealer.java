package com.fr.restriction;

import com.fr.restriction.dimension.Dimension;

/**
 * @Description: 一些限制处理场景
 */
public interface RestrictionDealer<T> extends DimensionBuilder<T> {
    /**
     * 具体的限制处理方式
     * @param dimension
     */
    void check(Dimension<T> dimension);
}

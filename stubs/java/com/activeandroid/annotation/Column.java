/*
 * Stand-in for ActiveAndroid's @Column annotation: a small working replacement written for this
 * project, covering only the attributes the app's models use.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Model field as a persisted column. The SQL type follows the Java type (see TableInfo);
 * notNull and unique become column constraints with the given ON CONFLICT action, and index adds
 * an index named index_&lt;table&gt;_&lt;column&gt;.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * SQLite conflict resolution written after a NOT NULL or UNIQUE constraint.
     */
    enum ConflictAction {
        /**
         * Only three actions; ActiveAndroid also has ABORT and IGNORE.
         */
        ROLLBACK, FAIL, REPLACE
    }

    String name();

    boolean notNull() default false;

    ConflictAction onNullConflict() default ConflictAction.FAIL;

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    boolean index() default false;
}

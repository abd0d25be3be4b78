package com.ralnevan.android.shellappsdk.util;

/**
 * Represents a value of one of two possible types. If you find yourself using
 * this class, make sure you are aware of exceptions and type unsafety.
 *
 */
public abstract class Either<A, B> {

    /**
     * Private, so Left and Right, nested here, are the only possible subclasses; isLeft()
     * therefore decides which getter may be called.
     */
    private Either() {
        // empty
    }

    public static <A, B> Either<A, B> left(A a) {
        return new Left<A, B>(a);
    }

    public static <A, B> Either<A, B> right(B b) {
        return new Right<A, B>(b);
    }

    public abstract boolean isLeft();
    /**
     * Calling the getter for the side not held throws UnsupportedOperationException rather than
     * returning null.
     */
    public abstract A getLeft();
    public abstract B getRight();

    public static class Right<A, B> extends Either<A, B> {

        private B value;

        private Right(B value) {
            super();
            this.value = value;
        }

        public boolean isLeft() {
            return false;
        }

        public A getLeft() {
            throw new UnsupportedOperationException();
        }

        public B getRight() {
            return value;
        }
    }

    public static class Left<A, B> extends Either<A, B> {

        private A value;

        private Left(A value) {
            super();
            this.value = value;
        }

        public boolean isLeft() {
            return true;
        }

        public A getLeft() {
            return value;
        }

        public B getRight() {
            throw new UnsupportedOperationException();
        }
    }
}

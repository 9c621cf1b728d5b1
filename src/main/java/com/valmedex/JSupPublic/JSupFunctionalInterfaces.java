/*
 * Lets lambdas that throw the checked JSupInterface.JException be used wherever a standard
 * java.util.function type is expected. For each interface, the implementor writes only the
 * abstract *JSup method. The standard method is a default that calls it and rethrows any
 * JException wrapped in the unchecked FunctionalJException, so the lambda passes straight into
 * streams, Optional or Map methods. A caller who needs the checked exception catches
 * FunctionalJException around the stream or collection call and unwraps it with getJException.
 * Other runtime exceptions and errors pass through unwrapped, and return values are handed back
 * unchanged with no boxing for the primitive variants. The two runnable interfaces at the end have
 * no standard counterpart and do no wrapping.
 */
package com.valmedex.JSupPublic;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoublePredicate;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleToIntFunction;
import java.util.function.DoubleToLongFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntToLongFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.LongBinaryOperator;
import java.util.function.LongConsumer;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;
import java.util.function.LongSupplier;
import java.util.function.LongToDoubleFunction;
import java.util.function.LongToIntFunction;
import java.util.function.LongUnaryOperator;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ObjIntConsumer;
import java.util.function.ObjLongConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongBiFunction;
import java.util.function.ToLongFunction;

/**
 * Functional Interface internal to the library
 *
 */
public interface JSupFunctionalInterfaces
{
    /**
     * Unchecked carrier that lets a JException leave methods such as apply or test, which declare
     * no checked exceptions; both constructors record the JException as the cause.
     */
    class FunctionalJException extends RuntimeException
    {

        /**
         * With no explicit message, RuntimeException(Throwable) makes the detail message the
         * JException's toString(), or null when a null JException is passed.
         */
        public FunctionalJException(JSupInterface.JException jException)
        {
            super(jException);
        }

        /**
         * Keeps the given text as the detail message and still records the JException as cause, so
         * getJException works the same as with the other constructor.
         */
        public FunctionalJException(String message, JSupInterface.JException jException)
        {
            super(message, jException);
        }

        /**
         * Typical unwrap at the edge of a stream call: catch (FunctionalJException e) { throw
         * e.getJException(); }, which restores the checked exception and its original stack trace.
         */
        public JSupInterface.JException getJException()
        {
            // The cast holds because both constructors set the cause to a JException, and a cause
            // set through a constructor cannot be replaced later; a null JException at
            // construction gives null here.
            return (JSupInterface.JException) getCause();
        }
    }

    //====================================================================================================================

    @FunctionalInterface
    interface ConsumerJSup<T> extends Consumer<T>
    {

        /**
         * Consumer.accept implementation, so the type can be passed to Stream.forEach or
         * Iterable.forEach; Consumer.andThen calls this method, so composed consumers wrap the
         * same way.
         */
        @Override
        default void accept(T t)
        {
            try
            {
                acceptJSup(t);
            } catch (JSupInterface.JException ex)
            {
                // Only JException is caught; a FunctionalJException raised by a nested JSup lambda
                // inside acceptJSup is not a JException, so it propagates as is without a second
                // layer of wrapping.
                throw new FunctionalJException(ex);
            }
        }

        /**
         * The only abstract method, so a lambda or method reference assigned to this type
         * implements acceptJSup and may throw JException directly.
         */
        void acceptJSup(T t) throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface PredicateJSup<T> extends Predicate<T>
    {

        /**
         * Accepted by Stream.filter or Collection.removeIf; Predicate.and, or and negate call
         * test, so composed predicates also convert JException into FunctionalJException.
         */
        @Override
        default boolean test(T t)
        {
            try
            {
                return testJSup(t);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * A JException thrown here surfaces from the enclosing filter or removeIf call as a
         * FunctionalJException rather than as a false result.
         */
        boolean testJSup(T t) throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface SupplierJSup<T> extends Supplier<T>
    {

        /**
         * Fits Optional.orElseGet or Stream.generate; whatever getJSup returns, null included, is
         * passed back unchanged.
         */
        @Override
        default T get()
        {
            try
            {
                return getJSup();
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Implemented by the lambda; it is called each time get is called, so work it does is
         * repeated per call.
         */
        T getJSup() throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface BiConsumerJSup<T, U> extends BiConsumer<T, U>
    {

        /**
         * Map.forEach takes a BiConsumer, so a map can be walked with a body that throws
         * JException; BiConsumer.andThen routes through this method as well.
         */
        @Override
        default void accept(T t, U u)
        {
            try
            {
                acceptJSup(t, u);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives both arguments exactly as accept got them.
         */
        void acceptJSup(T t, U u) throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface BiFunctionJSup<T, U, R> extends BiFunction<T, U, R>
    {

        /**
         * Usable with Map.merge, Map.computeIfPresent or Map.replaceAll; a JException thrown
         * during those calls leaves the map operation as a FunctionalJException.
         */
        @Override
        default R apply(T t, U u)
        {
            try
            {
                return applyJSup(t, u);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * BiFunction.andThen calls apply, so a chained function still goes through the wrapping.
         */
        R applyJSup(T t, U u) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface BiPredicateJSup<T, U> extends BiPredicate<T, U>
    {

        /**
         * Matches APIs that take a BiPredicate, such as Files.find with its path and file
         * attributes.
         */
        @Override
        default boolean test(T t, U u)
        {
            try
            {
                return testJSup(t, u);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Returning a value and throwing are the only outcomes; a JException is never turned into
         * false.
         */
        boolean testJSup(T t, U u) throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface FunctionJSup<T, R> extends Function<T, R>
    {

        /**
         * Passes to Stream.map, Optional.map or Map.computeIfAbsent; Function.compose and andThen
         * reach applyJSup through apply.
         */
        @Override
        default R apply(T t)
        {
            try
            {
                return applyJSup(t);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Also the abstract method behind UnaryOperatorJSup, where both type arguments are T.
         */
        R applyJSup(T t) throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface BooleanSupplierJSup extends BooleanSupplier
    {

        /**
         * Primitive boolean variant, so the result is returned without boxing.
         */
        @Override
        default boolean getAsBoolean()
        {
            try
            {
                return getAsBooleanJSup();
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Implemented by the lambda; its boolean goes straight back to the caller of getAsBoolean.
         */
        boolean getAsBooleanJSup() throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface DoubleBinaryOperatorJSup extends DoubleBinaryOperator
    {

        /**
         * Suits DoubleStream.reduce, where a JException in any combining step ends the reduction.
         */
        @Override
        default double applyAsDouble(double left, double right)
        {
            try
            {
                return applyAsDoubleJSup(left, right);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the two operands in the order the caller passes them.
         */
        double applyAsDoubleJSup(double left, double right) throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface DoubleConsumerJSup extends DoubleConsumer
    {

        /**
         * For DoubleStream.forEach and similar per-value loops over primitive doubles.
         */
        @Override
        default void accept(double value)
        {
            try
            {
                acceptJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Called once per value that reaches accept.
         */
        void acceptJSup(double value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface DoubleFunctionJSup<R> extends DoubleFunction<R>
    {

        /**
         * Used by DoubleStream.mapToObj to turn each double into an object.
         */
        @Override
        default R apply(double value)
        {
            try
            {
                return applyJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * The returned object, null included, is passed back as is.
         */
        R applyJSup(double value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface DoublePredicateJSup extends DoublePredicate
    {

        /**
         * For DoubleStream.filter; the result of testJSup decides alone whether the value is kept.
         */
        @Override
        default boolean test(double value)
        {
            try
            {
                return testJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * DoublePredicate.and, or and negate call test, so this method stays behind the wrapping
         * when composed.
         */
        boolean testJSup(double value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface DoubleSupplierJSup extends DoubleSupplier
    {

        /**
         * Matches DoubleStream.generate and OptionalDouble.orElseGet.
         */
        @Override
        default double getAsDouble()
        {
            try
            {
                return getAsDoubleJSup();
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Called once per getAsDouble call.
         */
        double getAsDoubleJSup() throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface DoubleToIntFunctionJSup extends DoubleToIntFunction
    {

        /**
         * For DoubleStream.mapToInt; no cast happens here, so converting the double to an int is
         * left entirely to applyAsIntJSup.
         */
        @Override
        default int applyAsInt(double value)
        {
            try
            {
                return applyAsIntJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Returns the int the caller receives.
         */
        int applyAsIntJSup(double value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface DoubleToLongFunctionJSup extends DoubleToLongFunction
    {

        /**
         * For DoubleStream.mapToLong; any rounding or truncation happens inside applyAsLongJSup.
         */
        @Override
        default long applyAsLong(double value)
        {
            try
            {
                return applyAsLongJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Returns the long the caller receives.
         */
        long applyAsLongJSup(double value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface DoubleUnaryOperatorJSup extends DoubleUnaryOperator
    {

        /**
         * For DoubleStream.map and DoubleStream.iterate; DoubleUnaryOperator.compose and andThen
         * also call this method.
         */
        @Override
        default double applyAsDouble(double operand)
        {
            try
            {
                return applyAsDoubleJSup(operand);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the operand exactly as passed to applyAsDouble.
         */
        double applyAsDoubleJSup(double operand) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface ObjDoubleConsumerJSup<T> extends ObjDoubleConsumer<T>
    {

        /**
         * Fits the accumulator argument of DoubleStream.collect, which feeds each value into a
         * mutable container.
         */
        @Override
        default void accept(T t, double value)
        {
            try
            {
                acceptJSup(t, value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Gets the container or object first and the primitive double second, matching the
         * argument order of accept.
         */
        void acceptJSup(T t, double value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface ToDoubleBiFunctionJSup<T, U> extends ToDoubleBiFunction<T, U>
    {

        /**
         * Two-argument function with a primitive double result, so no Double is boxed on return.
         */
        @Override
        default double applyAsDouble(T t, U u)
        {
            try
            {
                return applyAsDoubleJSup(t, u);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Implemented by the lambda; its result is returned as is.
         */
        double applyAsDoubleJSup(T t, U u) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface ToDoubleFunctionJSup<T> extends ToDoubleFunction<T>
    {

        /**
         * Passes to Stream.mapToDouble or Comparator.comparingDouble; a JException thrown during a
         * sort leaves the sort call as a FunctionalJException.
         */
        @Override
        default double applyAsDouble(T value)
        {
            try
            {
                return applyAsDoubleJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the object to be mapped.
         */
        double applyAsDoubleJSup(T value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface IntBinaryOperatorJSup extends IntBinaryOperator
    {

        /**
         * Fits IntStream.reduce; the int combining rules, overflow included, are whatever
         * applyAsIntJSup computes.
         */
        @Override
        default int applyAsInt(int left, int right)
        {
            try
            {
                return applyAsIntJSup(left, right);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the operands in the order the caller passes them.
         */
        int applyAsIntJSup(int left, int right) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface IntConsumerJSup extends IntConsumer
    {

        /**
         * For IntStream.forEach, so an index loop written as a stream can throw JException.
         */
        @Override
        default void accept(int value)
        {
            try
            {
                acceptJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Called once per accept call.
         */
        void acceptJSup(int value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface IntFunctionJSup<R> extends IntFunction<R>
    {

        /**
         * Used by IntStream.mapToObj and as the array generator of Stream.toArray, which calls it
         * with the needed array length.
         */
        @Override
        default R apply(int value)
        {
            try
            {
                return applyJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the int and returns the object, null included, unchanged.
         */
        R applyJSup(int value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface IntPredicateJSup extends IntPredicate
    {

        /**
         * For IntStream.filter; IntPredicate.and, or and negate route through this method.
         */
        @Override
        default boolean test(int value)
        {
            try
            {
                return testJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Decides alone whether the int is kept.
         */
        boolean testJSup(int value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface IntSupplierJSup extends IntSupplier
    {

        /**
         * Matches IntStream.generate and OptionalInt.orElseGet.
         */
        @Override
        default int getAsInt()
        {
            try
            {
                return getAsIntJSup();
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Called once per getAsInt call.
         */
        int getAsIntJSup() throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface IntToDoubleFunctionJSup extends IntToDoubleFunction
    {

        /**
         * For IntStream.mapToDouble.
         */
        @Override
        default double applyAsDouble(int value)
        {
            try
            {
                return applyAsDoubleJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the int as passed in.
         */
        double applyAsDoubleJSup(int value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface IntToLongFunctionJSup extends IntToLongFunction
    {

        /**
         * For IntStream.mapToLong; no widening is done here, so the long comes only from
         * applyAsLongJSup.
         */
        @Override
        default long applyAsLong(int value)
        {
            try
            {
                return applyAsLongJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Returns the long the caller receives.
         */
        long applyAsLongJSup(int value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface IntUnaryOperatorJSup extends IntUnaryOperator
    {

        /**
         * For IntStream.map and IntStream.iterate; IntUnaryOperator.compose and andThen also call
         * this method.
         */
        @Override
        default int applyAsInt(int operand)
        {
            try
            {
                return applyAsIntJSup(operand);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the operand exactly as passed to applyAsInt.
         */
        int applyAsIntJSup(int operand) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface ObjIntConsumerJSup<T> extends ObjIntConsumer<T>
    {
        /**
         * Fits the accumulator of IntStream.collect.
         */
        @Override
        default void accept(T t, int value)
        {
            try
            {
                acceptJSup(t, value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Container or object first, primitive int second, as accept passes them.
         */
        void acceptJSup(T t, int value) throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface ToIntBiFunctionJSup<T, U> extends ToIntBiFunction<T, U>
    {

        /**
         * Two-argument function with an unboxed int result.
         */
        @Override
        default int applyAsInt(T t, U u)
        {
            try
            {
                return applyAsIntJSup(t, u);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Its result is returned unchanged.
         */
        int applyAsIntJSup(T t, U u) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface ToIntFunctionJSup<T> extends ToIntFunction<T>
    {

        /**
         * Passes to Stream.mapToInt or Comparator.comparingInt.
         */
        @Override
        default int applyAsInt(T value)
        {
            try
            {
                return applyAsIntJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the object to be mapped.
         */
        int applyAsIntJSup(T value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface LongBinaryOperatorJSup extends LongBinaryOperator
    {
        /**
         * Fits LongStream.reduce; the combining arithmetic is entirely in applyAsLongJSup.
         */
        @Override
        default long applyAsLong(long left, long right)
        {
            try
            {
                return applyAsLongJSup(left, right);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the operands in the caller's order.
         */
        long applyAsLongJSup(long left, long right) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface LongConsumerJSup extends LongConsumer
    {

        /**
         * For LongStream.forEach over primitive longs.
         */
        @Override
        default void accept(long value)
        {
            try
            {
                acceptJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Called once per accept call.
         */
        void acceptJSup(long value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface LongFunctionJSup<R> extends LongFunction<R>
    {

        /**
         * Used by LongStream.mapToObj.
         */
        @Override
        default R apply(long value)
        {
            try
            {
                return applyJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * The returned object, null included, is passed back as is.
         */
        R applyJSup(long value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface LongPredicateJSup extends LongPredicate
    {

        /**
         * For LongStream.filter; LongPredicate.and, or and negate route through this method.
         */
        @Override
        default boolean test(long value)
        {
            try
            {
                return testJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Decides alone whether the long is kept.
         */
        boolean testJSup(long value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface LongSupplierJSup extends LongSupplier
    {

        /**
         * Matches LongStream.generate and OptionalLong.orElseGet.
         */
        @Override
        default long getAsLong()
        {
            try
            {
                return getAsLongJSup();
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Called once per getAsLong call.
         */
        long getAsLongJSup() throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface LongToDoubleFunctionJSup extends LongToDoubleFunction
    {

        /**
         * For LongStream.mapToDouble.
         */
        @Override
        default double applyAsDouble(long value)
        {
            try
            {
                return applyAsDoubleJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the long as passed in.
         */
        double applyAsDoubleJSup(long value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface LongToIntFunctionJSup extends LongToIntFunction
    {

        /**
         * For LongStream.mapToInt; no narrowing is done here, so any range handling belongs in
         * applyAsIntJSup.
         */
        @Override
        default int applyAsInt(long value)
        {
            try
            {
                return applyAsIntJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Returns the int the caller receives.
         */
        int applyAsIntJSup(long value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface LongUnaryOperatorJSup extends LongUnaryOperator
    {

        /**
         * For LongStream.map and LongStream.iterate; LongUnaryOperator.compose and andThen also
         * call this method.
         */
        @Override
        default long applyAsLong(long operand)
        {
            try
            {
                return applyAsLongJSup(operand);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the operand exactly as passed to applyAsLong.
         */
        long applyAsLongJSup(long operand) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface ObjLongConsumerJSup<T> extends ObjLongConsumer<T>
    {
        /**
         * Fits the accumulator of LongStream.collect.
         */
        @Override
        default void accept(T t, long value)
        {
            try
            {
                acceptJSup(t, value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Container or object first, primitive long second, as accept passes them.
         */
        void acceptJSup(T t, long value) throws JSupInterface.JException;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface ToLongBiFunctionJSup<T, U> extends ToLongBiFunction<T, U>
    {

        /**
         * Two-argument function with an unboxed long result.
         */
        @Override
        default long applyAsLong(T t, U u)
        {
            try
            {
                return applyAsLongJSup(t, u);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Its result is returned unchanged.
         */
        long applyAsLongJSup(T t, U u) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface ToLongFunctionJSup<T> extends ToLongFunction<T>
    {

        /**
         * Standard ToLongFunction entry point. The value returned by applyAsLongJSup is passed
         * through as a long.
         */
        @Override
        default long applyAsLong(T value)
        {
            // Suits Stream.mapToLong and Comparator.comparingLong.
            try
            {
                return applyAsLongJSup(value);
            } catch (JSupInterface.JException ex)
            {
                throw new FunctionalJException(ex);
            }
        }

        /**
         * Receives the object to be mapped.
         */
        long applyAsLongJSup(T value) throws JSupInterface.JException;

    }

    //====================================================================================================================

    @FunctionalInterface
    interface UnaryOperatorJSup<T> extends FunctionJSup<T, T>
    {
        //EMPTY
    }

    //====================================================================================================================

    @FunctionalInterface
    interface BinaryOperatorJSup<T> extends BiFunctionJSup<T, T, T>
    {
        //EMPTY
    }

    //====================================================================================================================

    @FunctionalInterface
    interface JSupRunnableThrowable
    {

        /**
         * Not a Runnable and has no wrapping default, so it cannot go to a Thread or an executor
         * directly; whoever calls jRun must catch or declare Throwable.
         */
        void jRun() throws Throwable;
    }

    //====================================================================================================================

    @FunctionalInterface
    interface JSupRunnableJE
    {
        /**
         * Same shape, but narrowed to JException, so callers handle only that checked type; it is
         * still not a Runnable.
         */
        void jRun() throws JSupInterface.JException;
    }
}

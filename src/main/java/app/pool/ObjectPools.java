/*
 * Builds object pools on top of androidx's SimplePool that create an object when the pool is empty
 * and reset it on release. ResettingPool wraps an inner pool: acquire takes a pooled instance or
 * asks the Factory for one, and release runs the Resetter and then offers the object back. Objects
 * implementing Poolable have their recycled flag flipped on each side. createPool uses a reset
 * that does nothing, while createListPool clears each list.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public abstract class ObjectPools {
   public interface Poolable {
      PoolState getPoolState();
   }
   private static final class ResettingPool<T> implements Pools.Pool<T> {
      private final Pools.Pool<T> delegate;
      private final Factory<T> factory;
      private final Resetter<T> resetter;

      ResettingPool(Pools.Pool<T> delegate, Factory<T> factory,
                    Resetter<T> resetter) {
         this.delegate = delegate;
         this.factory = factory;
         this.resetter = resetter;
      }

      @Override
      public T acquire() {
         // SimplePool returns null when it is empty; a new object then comes from the factory, and
         // its creation is logged only when the FactoryPools tag is enabled for VERBOSE.
         T result = delegate.acquire();

         if (result == null) {
            result = factory.create();
            if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
               Log.v("FactoryPools", "Created new " + result.getClass());
            }
         }

         // Marks the object as in use again.
         if (result instanceof Poolable) {
            ((Poolable) result).getPoolState().setRecycled(false);
         }

         return result;
      }

      @Override
      public boolean release(T instance) {
         // The flag and the reset both happen before the inner release, even when that release
         // refuses the object.
         if (instance instanceof Poolable) {
            ((Poolable) instance).getPoolState().setRecycled(true);
         }

         resetter.reset(instance);
         // SimplePool returns false when it is already full, and the object is then left unpooled;
         // it throws IllegalStateException if an instance already in the pool is released again.
         return delegate.release(instance);

      }
   }


   public interface Factory<T> {

      T create();
   }

   public interface Resetter<T> {
      void reset(T object);
   }

   /**
    * One raw instance serves every type T, which works because it ignores its argument.
    */
   private static final Resetter emptyResetter = new Resetter() {
      @Override
      public void reset(Object object) {}
   };

   private static <T> Pools.Pool<T> wrapWithDefaultResetter(Pools.Pool<T> pool, Factory<T> factory) {
      return newResettingPool(pool, factory, getNoopResetter());
   }
   private static <T> Pools.Pool<T> newResettingPool(Pools.Pool<T> pool, Factory<T> factory,
                                                Resetter<T> resetter) {
      return new ResettingPool<>(pool, factory, resetter);
   }
   private static <T> Resetter<T> getNoopResetter() {
      return emptyResetter;
   }
   /**
    * Keeps up to maxPoolSize idle objects and leaves their state as it is on release.
    */
   public static <T> Pools.Pool<T> createPool(int maxPoolSize, Factory<T> factory) {
      return wrapWithDefaultResetter(new Pools.SimplePool<T>(maxPoolSize), factory);
   }

   /**
    * A list pool that keeps up to 20 idle lists.
    */
   public static Pools.Pool<List<Object>> createDefaultPool() {
      return ObjectPools.createListPool(20);
   }

   /**
    * Lists are emptied on release, so each acquire returns an empty list, whether it is new or
    * reused.
    */
   public static Pools.Pool<List<Object>> createListPool(int poolSize) {
      return newResettingPool(
         new Pools.SimplePool<List<Object>>(poolSize),
         new Factory<List<Object>>() {
            @Override
            public List<Object> create() {
               return new ArrayList<Object>();
            }
         },
         new Resetter<List<Object>>() {
            @Override
            public void reset(List<Object> object) {
               this.clearList(object);
            }

            public void clearList(List<Object> list) {
               list.clear();
            }
         });
   }
}

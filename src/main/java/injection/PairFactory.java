/*
 * Builds a PairService from a Context and one dependency, in the same factory shape. The get
 * method pulls fresh values from both providers, and newInstance builds a new service each time.
 */
package injection;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class PairFactory implements Factory {

  private final Provider contextProvider;
  private final Provider dependencyProvider;

  public PairFactory(Provider contextProvider,
                     Provider dependencyProvider) {
    this.contextProvider = contextProvider;
    this.dependencyProvider = dependencyProvider;
  }

  @Override
  public PairService get() {
    return newInstance((Context) contextProvider.get(), dependencyProvider.get());
  }

  public static PairFactory create(Provider contextProvider,
                                   Provider dependencyProvider) {
    return new PairFactory(contextProvider, dependencyProvider);
  }

  public static PairService newInstance(Context context,
                                        Object dependency) {
    // The dependency arrives as Object and is cast here, so a value of any other type throws
    // ClassCastException.
    return new PairService(context, (CompositeService) dependency);
  }
}

/*
 * Builds a CompositeService from a Context and two Dependency values, in the shape of a Dagger
 * factory. The create method wraps three providers. Each get call asks every provider afresh and
 * passes the cast results to newInstance, which calls the constructor. Nothing is cached, so each
 * get returns a new CompositeService.
 */
package injection;

import android.content.Context;

import dependency.Dependency;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class CompositeFactory implements Factory {

  private final Provider contextProvider;
  private final Provider leftProvider;
  private final Provider rightProvider;

  public CompositeFactory(Provider contextProvider,
                          Provider leftProvider,
                          Provider rightProvider) {
    this.contextProvider = contextProvider;
    this.leftProvider = leftProvider;
    this.rightProvider = rightProvider;
  }

  @Override
  public CompositeService get() {
    // If a provider returns a value that is not of the cast type, get throws ClassCastException.
    return newInstance((Context) contextProvider.get(), (Dependency) leftProvider.get(), (Dependency) rightProvider.get());
  }

  public static CompositeFactory create(Provider contextProvider,
                                        Provider leftProvider,
                                        Provider rightProvider) {
    return new CompositeFactory(contextProvider, leftProvider, rightProvider);
  }

  public static CompositeService newInstance(Context context,
                                             Dependency left,
                                             Dependency right) {
    return new CompositeService(context, left, right);
  }
}

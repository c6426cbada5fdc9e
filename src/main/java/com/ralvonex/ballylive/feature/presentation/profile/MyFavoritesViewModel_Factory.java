/*
 * Dagger factory that builds MyFavoritesViewModel from seven injected providers. create() stores
 * the providers; each get() call asks every provider for a value, in constructor order, and passes
 * the results to newInstance, which invokes the constructor. The factory keeps no state beyond the
 * providers, so each get() returns a new ViewModel.
 */
package com.ralvonex.ballylive.feature.presentation.profile;

import com.ralvonex.ballylive.core.analytics.AnalyticsTracker;
import com.ralvonex.ballylive.feature.domain.favorites.FavoriteCountDeltaBroadcaster;
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository;
import com.ralvonex.ballylive.feature.domain.repository.FavoritesRepository;
import com.ralvonex.ballylive.feature.domain.repository.UserProfileRepository;
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoritePlayerUseCase;
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoriteTeamUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MyFavoritesViewModel_Factory implements Factory<MyFavoritesViewModel> {
  /**
   * One provider per constructor parameter, final and unchanged for the factory's lifetime.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<UserProfileRepository> userProfileRepositoryProvider;

  private final Provider<FavoritesRepository> favoritesRepositoryProvider;

  private final Provider<ToggleFavoriteTeamUseCase> toggleFavoriteTeamProvider;

  private final Provider<ToggleFavoritePlayerUseCase> toggleFavoritePlayerProvider;

  private final Provider<AnalyticsTracker> analyticsTrackerProvider;

  private final Provider<FavoriteCountDeltaBroadcaster> favoriteCountDeltasProvider;

  /**
   * Private, so instances come only from create(), which does no checking and stores whatever
   * providers it receives; a null provider only fails later, at get().
   */
  private MyFavoritesViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<ToggleFavoriteTeamUseCase> toggleFavoriteTeamProvider,
      Provider<ToggleFavoritePlayerUseCase> toggleFavoritePlayerProvider,
      Provider<AnalyticsTracker> analyticsTrackerProvider,
      Provider<FavoriteCountDeltaBroadcaster> favoriteCountDeltasProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.userProfileRepositoryProvider = userProfileRepositoryProvider;
    this.favoritesRepositoryProvider = favoritesRepositoryProvider;
    this.toggleFavoriteTeamProvider = toggleFavoriteTeamProvider;
    this.toggleFavoritePlayerProvider = toggleFavoritePlayerProvider;
    this.analyticsTrackerProvider = analyticsTrackerProvider;
    this.favoriteCountDeltasProvider = favoriteCountDeltasProvider;
  }

  @Override
  public MyFavoritesViewModel get() {
    // Providers are asked anew on every call, so whether a dependency is shared or fresh per
    // ViewModel depends on how its binding is scoped; if any provider throws, construction stops
    // and no ViewModel is returned.
    return newInstance(authRepositoryProvider.get(), userProfileRepositoryProvider.get(), favoritesRepositoryProvider.get(), toggleFavoriteTeamProvider.get(), toggleFavoritePlayerProvider.get(), analyticsTrackerProvider.get(), favoriteCountDeltasProvider.get());
  }

  public static MyFavoritesViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<UserProfileRepository> userProfileRepositoryProvider,
      Provider<FavoritesRepository> favoritesRepositoryProvider,
      Provider<ToggleFavoriteTeamUseCase> toggleFavoriteTeamProvider,
      Provider<ToggleFavoritePlayerUseCase> toggleFavoritePlayerProvider,
      Provider<AnalyticsTracker> analyticsTrackerProvider,
      Provider<FavoriteCountDeltaBroadcaster> favoriteCountDeltasProvider) {
    return new MyFavoritesViewModel_Factory(authRepositoryProvider, userProfileRepositoryProvider, favoritesRepositoryProvider, toggleFavoriteTeamProvider, toggleFavoritePlayerProvider, analyticsTrackerProvider, favoriteCountDeltasProvider);
  }

  /**
   * Lets callers that already hold the seven dependencies build the ViewModel without providers;
   * because every parameter type differs, passing them in the wrong order fails to compile.
   */
  public static MyFavoritesViewModel newInstance(AuthRepository authRepository,
      UserProfileRepository userProfileRepository, FavoritesRepository favoritesRepository,
      ToggleFavoriteTeamUseCase toggleFavoriteTeam,
      ToggleFavoritePlayerUseCase toggleFavoritePlayer, AnalyticsTracker analyticsTracker,
      FavoriteCountDeltaBroadcaster favoriteCountDeltas) {
    return new MyFavoritesViewModel(authRepository, userProfileRepository, favoritesRepository, toggleFavoriteTeam, toggleFavoritePlayer, analyticsTracker, favoriteCountDeltas);
  }
}

package app.api;

import c.b.d.l;
import com.app.response.BannersResponse;
import com.app.response.CategorySongsResponse;
import com.app.response.FavouritesResponse;
import com.app.response.LatestResponse;
import com.app.response.ArtistSongsResponse;
import com.app.response.SongsBatchResponse;
import com.app.response.SongSearchResponse;
import com.app.response.AlbumSearchResponse;
import com.app.response.ArtistResponse;
import com.app.response.PlaylistSongsResponse;
import com.app.response.SongListResponse;
import com.app.response.RecentSongsResponse;

import k.a0.k_2;
import k.a0.t;

public interface ApiService {
    /**
     * The result type paired with each method name is the contract the response parser relies on,
     * so check the type rather than the name before reusing a call.
     */
    @k.a0.d_2
    k.d_2<BannersResponse> fetchBanners(@t String query);

    @k.a0.d_2
    k.d_2<SongsBatchResponse> fetchSongs(@t String query);

    /**
     * The l result has no fixed model, so callers must read fields from it by hand.
     */
    @k.a0.d_2
    k.d_2<l> fetchCategorySongs(@t String query);

    @k.a0.d_2
    k.d_2<CategorySongsResponse> fetchArtists(@t String query);

    @k.a0.d_2
    k.d_2<com.app.response.CategoriesResponse> fetchAlbums(@t String query);

    @k.a0.d_2
    k.d_2<com.app.response.AlbumListResponse> fetchAlbumList(@t String query);

    @k.a0.d_2
    k.d_2<ArtistSongsResponse> fetchPlaylists(@t String query);

    @k_2
    k.d_2<l> fetchFeaturedSongs(@t String query);

    @k.a0.d_2
    k.d_2<com.app.response.ArtistsResponse> fetchSongInfo(@t String query);

    @k.a0.d_2
    k.d_2<ArtistResponse> fetchAppConfig(@t String query);

    @k.a0.d_2
    k.d_2<com.app.response.home.HomeResponse> fetchMp3Types(@t String query);

    @k.a0.d_2
    k.d_2<l> fetchTopSongs(@t String query);

    @k.a0.d_2
    k.d_2<RecentSongsResponse> fetchPlaylistDetails(@t String query);

    @k.a0.d_2
    k.d_2<l> fetchRecentSongs(@t String query);

    @k.a0.d_2
    k.d_2<AlbumSearchResponse> fetchSearchResults(@t String query);

    @k.a0.d_2
    k.d_2<LatestResponse> fetchGroups(@t String query);

    @k.a0.d_2
    k.d_2<SongSearchResponse> fetchCategories(@t String query);

    @k.a0.d_2
    k.d_2<com.app.response.PlaylistItemsResponse> fetchPlaylistSongs(@t String query);

    @k.a0.d_2
    k.d_2<l> fetchTrending(@t String query);

    @k_2
    k.d_2<l> fetchSuggestions(@t String query);

    @k.a0.d_2
    k.d_2<SongListResponse> fetchSongList(@t String query);

    @k.a0.d_2
    k.d_2<l> fetchArtistSongs(@t String query);

    @k.a0.d_2
    k.d_2<FavouritesResponse> fetchCategoryGroups(@t String query);

    @k.a0.d_2
    k.d_2<com.app.response.SongsResponse> fetchAlbumDetails(@t String query);

    @k.a0.d_2
    k.d_2<l> fetchArtistDetails(@t String query);

    @k.a0.d_2
    k.d_2<l> fetchCategorySongsList(@t String query);

    @k.a0.d_2
    k.d_2<PlaylistSongsResponse> fetchPlaylistItems(@t String query);
}

/*
 * Shows one feed post with its comments and lets the user comment, reply, edit, like, report and
 * remove items. onCreate either takes a UserFeed and an index from the intent and builds the
 * screen at once through init, or gets only a target id and fetches the post, whose reply then
 * arrives in onComplete. Every action sends an async request with this activity as the listener.
 * onComplete routes each reply by request code to toasts, input resets and updateFromResponse,
 * which swaps the new post into feed and redraws on the UI thread. The menus read state that both
 * paths set: feed, buzz, postId, pin, isOwnPost, isLiked and editingComment. Back hands the
 * updated feed to FeedActivity as the result.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.FeedResponse;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.MessageTag;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ColorProgressBar;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import api.ApiEndpoints;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;
import app.util.StringUtils;

import adapters.AdapterUpdater;

import java.util.ArrayList;

/**
 * Screen for a single feed post: its header, photo, caption, likes and comment list, plus the
 * menus to edit, remove, report or like the post and its comments. Server replies come back
 * through onComplete and are told apart by request code.
 */
public class CommentActivity extends BaseActivity {
    /**
     * Feed page and row this post came from. They are read from the intent and handed back
     * unchanged by returnToFeed.
     */
    private int pageIndex;
    private int position;
    private String postId;
    /**
     * Either the list handed in or one built from the first reply. updateFromResponse replaces or
     * removes the matching post in it, so returnToFeed can send back the changed list.
     */
    private UserFeed feed;
	/**
	 * The post on screen. It is replaced by the first activity of each server reply that
	 * updateFromResponse accepts.
	 */
	private BuzzData buzz;
    /**
     * Set by bindHeader from a Pin-type action. openEditPost and openPin pass it on, and
     * showPostMenu offers editing only when it is non-null.
     */
    private Pin pin;
	private BuzzData.ActivityComment editingComment;
	/**
	 * True when the current profile wrote the post. It decides between owner items and viewer
	 * items in the caption, photo and options menus.
	 */
	private boolean isOwnPost;
	/**
	 * Drives the like/unlike label in every menu. setLiked flips it before the request is sent.
	 */
	private boolean isLiked;
	private MultiAutoCompleteTextView commentInput;
    /**
     * Profiles mentioned in the text being typed. setupMentions, updateMentions and
     * buildTaggedText fill it, and postCommentOrReply turns it into MessageTags.
     */
    private ArrayList<Profile> mentionProfiles = new ArrayList<>();
	
	/**
	 * Opens the share screen to edit this post.
	 */
    void openEditPost() {
        // onActivityResult checks for request code 111 to take the edited post back.
        Intent intent = new Intent(this, ShareBuzzActivity.class);
        intent.putExtra("buzz_data", buzz);
        intent.putExtra("pin", pin);
        startActivityForResult(intent, 111);
    }

	
	/**
	 * Sends the delete with this activity as the listener, then closes the confirm dialog and
	 * shows a loading message until the reply comes in. A null commentId is the caption case, as
	 * the remove_caption menu path shows.
	 */
	private void removeComment(String postId, String commentId, DialogInterface dialogInterface, int which) {
		AppManager.getRequestManager().postAsync(ApiEndpoints.deleteComment(postId, commentId), this);
		dialogInterface.dismiss();
		DialogHelper.showLoadingMessage(R.string.loading, this);
	}

	/**
	 * Same flow as removeComment, for the whole post. Its reply leads back to the feed through
	 * onComplete.
	 */
	private void removePost(String postId, DialogInterface dialogInterface, int which) {
		AppManager.getRequestManager().postAsync(ApiEndpoints.deleteBuzz(postId), this);
		dialogInterface.dismiss();
		DialogHelper.showLoadingMessage(R.string.loading, this);
	}

	/**
	 * Same flow as removeComment, for the post's photo only.
	 */
	private void removePhoto(String postId, DialogInterface dialogInterface, int which) {
        AppManager.getRequestManager().postAsync(ApiEndpoints.deleteBuzzPhoto(postId), this);
        dialogInterface.dismiss();
        DialogHelper.showLoadingMessage(R.string.loading, this);
	}
	/**
	 * A null commentId switches the message to the caption wording. Only the yes button is given
	 * the remove listener.
	 */
	void confirmRemoveComment(final String postId, final String commentId) {

		DialogInterface.OnClickListener onClick = (dialogInterface, i) -> {
                removeComment(postId, commentId, dialogInterface, i);
        };

		AlertDialog dialog = DialogHelper.buildDialog(getString(R.string.are_you_sure_title),
				getString(commentId != null ? R.string.confirm_remove_comment : R.string.confirm_remove_caption),
				getString(R.string.dialog_yes), getString(R.string.dialog_no), CommentActivity.this, onClick, null);
		dialog.show();
	}

	void confirmRemovePost(final String postId) {
		DialogInterface.OnClickListener onClick = (dialogInterface, i) -> removePost(postId, dialogInterface, i);

		AlertDialog dialog = DialogHelper.buildDialog(getString(R.string.are_you_sure_title),
				getString(R.string.confirm_remove_post), getString(R.string.dialog_yes), getString(R.string.dialog_no),
				CommentActivity.this, onClick, null);
		dialog.show();
	}

	void confirmRemovePhoto(final String postId) {
		DialogInterface.OnClickListener onClick = (dialogInterface, i) -> removePhoto(postId, dialogInterface, i);

        AlertDialog dialog = DialogHelper.buildDialog(getString(R.string.are_you_sure_title),
                getString(R.string.confirm_remove_photo), getString(R.string.dialog_yes),
                getString(R.string.dialog_no),
                CommentActivity.this, onClick, null);
        dialog.show();
	}
	/**
	 * Builds the report dialog, whose button sends the flag for this one comment.
	 */
	void confirmReportComment(final String postId, final String commentId, final String fromUserName) {

		DialogInterface.OnClickListener onClick = (dialogInterface, i) -> sendCommentReport(postId, commentId, dialogInterface, i);

		AlertDialog dialog = buildReportDialog(fromUserName, onClick);
		dialog.show();
	}

	private AlertDialog buildReportDialog(String name, DialogInterface.OnClickListener onClick) {
		// TextUtils.isEmpty covers null and empty, so a post or comment without an author name
		// gets the generic title.
		return DialogHelper.buildDialog(TextUtils.isEmpty(name) ? getString(R.string.report_inappropriate_title) : getString(
				R.string.report_inappropriate_title_with_source, name),
				getString(R.string.report_inappropriate_message), getString(R.string.report_item),
				getString(R.string.cancel), CommentActivity.this, onClick, null);
	}

	private void sendCommentReport(String postId, String commentId, DialogInterface dialogInterface, int which) {
		// The dialog is not dismissed here. The reply is handled in onComplete.
		AppManager.getRequestManager().postAsync(ApiEndpoints.flagBuzz(postId, commentId), this);
	}

	void confirmReportPost(final String postId) {

		DialogInterface.OnClickListener onClick = (dialogInterface, i) -> sendPostReport(postId, dialogInterface, i);

		// The post author's name goes in the title. This needs buzz.user to be loaded.
		AlertDialog dialog = buildReportDialog(buzz.user.name, onClick);
		dialog.show();
	}

	private void sendPostReport(String postId, DialogInterface dialogInterface, int which) {
		// A null comment id flags the post itself rather than one of its comments.
		AppManager.getRequestManager().postAsync(ApiEndpoints.flagBuzz(postId, null), this);
	}

    void setupHeaderClick() {
        RelativeLayout header = findViewById(R.id.header_layout);
    	// Tapping the post header opens the post menu.
    	header.setOnClickListener((v) -> {
                showPostMenu(v);
        });
	}

    void setLiked(String buzzId, boolean isLiked) {
        // The local flag changes before the request is sent, so menus built afterwards already
        // show the new state. If the request fails, onError sets it back.
        this.isLiked = isLiked;
        AppManager.getRequestManager().postAsync(ApiEndpoints.likeBuzz(0, buzzId, Boolean.toString(isLiked)), this);
    }

    void postComment(Spannable text) {
        postCommentOrReply(text, null);
    }

    /**
     * Returns early on empty text. A profile present but not credentialed gets a login prompt
     * instead of a post. A null currentProfile is not blocked at this point. With idToReplyTo the
     * commentOnBuzz endpoint is used, which is how submitText sends an edit.
     */
    void postCommentOrReply(Spannable text, String idToReplyTo) {
        if (TextUtils.isEmpty(text)) return;
        if (AppManager.currentProfile != null && !AppManager.currentProfile.isCredentialed) {
            AlertDialog alert = DialogHelper.buildLoginPromptDialog(this, getString(R.string.you_must_be_logged_in_comment));
            alert.show();
            return;
        }
        // Mentions are read from the spans before the input is emptied.
        ArrayList<MessageTag> tags = AppUtils.getMessageTags(text, mentionProfiles);
        if (null != commentInput) {
            commentInput.setText("");
        }
        if (null != idToReplyTo) {
            AppManager.getRequestManager().postAsync(ApiEndpoints.commentOnBuzz(postId, idToReplyTo, text.toString(), tags), this);
        } else {
            AppManager.getRequestManager().postAsync(ApiEndpoints.addComment(this.postId, text.toString(), tags), this);
        }
    }

	/**
	 * Runs from onCreate, and again from refreshAfterChange on request code 374.
	 */
	void init() {
		setupListView();
		bindHeader();
		setupHeaderClick();
		setupLikes();
        setupPinClick();
		setupCommentInput();
		bindMessageHeader();

        View dl = findViewById(R.id.drawer_layout);
        dl.setOnTouchListener(touchListener);
        findViewById(R.id.list_view).setOnTouchListener(touchListener);
	}

	/**
	 * Touching the layout or the list hides the keyboard. Returning false leaves the touch
	 * unconsumed, so scrolling and clicks still work.
	 */
	private final View.OnTouchListener touchListener = (v, event) -> {
        AppUtils.hideKeyboard(CommentActivity.this, getCurrentFocus());
        return false;
    };

    void setupCommentInput() {

        // At most ten visible lines.
        commentInput.setMaxLines(10);
		InputFilter[] filter = new InputFilter[1];
		// Returning null from an InputFilter keeps the typed text, and returning a sequence
		// replaces it. filterInput therefore only steps in when the edit would create a run of
		// three restricted symbols.
		filter[0] = (source, start, end, dest, dstart, dend) -> {

                CharSequence text = filterInput(source, start, end, dest, dstart, dend);
                if (null != text) {
                    return text;
                }
                return null;
            };
		commentInput.setFilters(filter);
		Button button = findButton(R.id.post_comment);
		// Stays disabled until onTextChanged finds usable text.
		button.setEnabled(false);
		commentInput.addTextChangedListener(new TextWatcher() {

            // While an edit is in progress, the comment's id goes to postCommentOrReply; otherwise
            // a new comment is posted.
            private void submitText() {
                Editable text = commentInput.getText();


                if (editingComment != null)
                    postCommentOrReply(text, editingComment.id);
                else
                    postComment(text);

            }

			@Override
			public void afterTextChanged(Editable s) {
                // The click listener is set again after each change while text is present, and
                // each call replaces the one before.
                if (StringUtils.isNotEmpty(commentInput.getText().toString())) {
                    button.setOnClickListener(v -> {
                            runOnUiThread(() -> submitText() );
                    });
                }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Mentions are adjusted before the edit is applied, using the replaced range
                // (start, count) and the new length (after).
                AppUtils.updateMentions(commentInput, mentionProfiles, start, count, after);
                if (StringUtils.isNotEmpty(
                    commentInput.getText().toString())) {
                    button.setEnabled(false);
                }
			}
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// The button turns on if the text does not start with a space, or if any character
				// is a letter. So "  hi" enables it, while "   " does not and leaves it as
				// beforeTextChanged set it.
				if (StringUtils.isNotEmpty(
					commentInput.getText().toString())) {
					try { 
                        for (final char c : commentInput.getText().toString().toCharArray()) { 
                            if (!commentInput.getText().toString().startsWith(" ") || Character.isLetter(c)) {
                                button.setEnabled(true);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        button.setEnabled(false);
					    AppManager.recordException(e);
					}
				}

			}
		});
	}

	void setupListView() {
		// Adding the header makes the ListView wrap the adapter in a HeaderViewListAdapter, and
		// refreshAfterChange unwraps it. The header takes list position 0.
		View headerView = View.inflate(this, R.layout.comment_header, null);
		final ListView mainListView = findViewById(R.id.list_view);
        mainListView.addHeaderView(headerView);
        mainListView.smoothScrollToPosition(0);
		mainListView.setOnItemClickListener(this::onCommentItemClick);

		if (!feed.activities.isEmpty()) {

			@SuppressWarnings("unchecked")
			AdapterUpdater<BuzzData.ActivityComment, CommentViewHolder> listAdapter = new AdapterUpdater<BuzzData.ActivityComment, CommentViewHolder>(
					this, buzz.comments, R.layout.comment_item) {
				@Override
				public CommentViewHolder createViewHolder(View convertView) {
					CommentViewHolder mainViewHolder = new CommentViewHolder();
					mainViewHolder.postTime = convertView.findViewById(R.id.post_time);
					mainViewHolder.userName = convertView.findViewById(R.id.comment_1_user);
					mainViewHolder.message = convertView.findViewById(R.id.comment_1_message);
					mainViewHolder.profileView = convertView.findViewById(R.id.profile_view);
					mainViewHolder.profilePic = mainViewHolder.profileView.findViewById(R.id.profile_pic);
					return mainViewHolder;
                }


				@Override
				public void bindViewHolder(BuzzData.ActivityComment item, CommentViewHolder holder,
						int position) {

					// postedOn is wrapped in a Joda DateTime to build the relative time text.
					holder.postTime.setText(AppUtils.formatTimeAgo(new org.joda.time.DateTime(item.postedOn)));
					holder.userName.setText(item.user.name);
					holder.message.setText(item.message);
					AppUtils.applyMessageTags(CommentActivity.this, holder.message, item.messageTags);
					// A focusable child in a list row keeps the row's item click from firing, so
					// the message is made unfocusable.
					holder.message.setFocusable(false);
					holder.profilePic.loadImage(item.user.imageSizes, R.drawable.content_pic_profile,
							AppUtils.dpToPx(24, CommentActivity.this.getResources().getDisplayMetrics()));
                    // Both the avatar and the name open the commenter's profile.
                    View.OnClickListener click = profileClickListener(item.user.id);
                    holder.profilePic.setOnClickListener(click);
                    holder.userName.setOnClickListener(click);

				}
            };

			mainListView.setAdapter(listAdapter);

            final View dl = findViewById(R.id.drawer_layout);

            // On every layout pass, the list scrolls to the last comment if the keyboard looks
            // open.
            dl.getViewTreeObserver().addOnGlobalLayoutListener(() -> scrollToEndIfKeyboardShown(dl, mainListView, listAdapter));
		}

	}

	private void onCommentItemClick(AdapterView parent, View view, int position, long id) {
                // The header was added without data, so tapping it yields null here and is
                // ignored.
                Object selectedItem = parent.getItemAtPosition(position);
                if (selectedItem != null) {
                    BuzzData.ActivityComment comment = (BuzzData.ActivityComment) selectedItem;
                    UserMicro commentUser = comment.user;
                    // Needs a signed-in currentProfile. isMine decides whether the menu offers
                    // edit/remove or report.
                    boolean isMine = commentUser.id.equals(AppManager.currentProfile.id);
                    boolean isPostOwner = buzz.user.id.equals(AppManager.currentProfile.id);
                    showCommentMenu(comment, commentUser.name, isMine, isPostOwner, view);
                }
	}

    private static void scrollToEndIfKeyboardShown(View rootLayout, ListView mainListView, AdapterUpdater listAdapter) {
        // A root view more than 100 pixels taller than the drawer layout is taken to mean the
        // keyboard is open. Example: root 1920 and layout 1200 give 720, so the list scrolls. With
        // 5 comments the list positions are 0 to 5, because the header is 0, so getCount() of 5 is
        // the last comment.
        int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
        if (heightDiff > 100) {
            mainListView.smoothScrollToPosition(listAdapter.getCount());
        }
    }

    /**
     * A null view does nothing. Zero likes hides the bar.
     */
    void bindLikesCount(View v) {
        if (null != v) {
            int count = buzz.liked.size();
            if (count > 0) {
                v.setVisibility(View.VISIBLE);
                // Example: 1 gives "1 LIKE" and 3 gives "3 LIKES".
                String text = count + (count > 1 ? " LIKES" : " LIKE");

                TextView textView = findTextView(R.id.likes_text);
                if (null != textView) {
                    textView.setText(text);
                }
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    void setupLikes() {
        View likes = findViewById(R.id.likes_layout);
        // Tapping the likes bar opens the list of users who liked the post.
        likes.setOnClickListener((v) -> {
                openLikes(v);

        });
        ImageView likesIcon = findViewById(R.id.comment_likes_icon);
        if (null != likesIcon) {
            // Tints the heart icon with the inactive color.
            likesIcon.setImageDrawable(AppUtils.tintDrawable(likesIcon.getDrawable(), this, R.color.ic_dark_inactive));
        }

        bindLikesCount(likes);
    }

    private void openLikes(View v) {
        Intent intent = new Intent(this, LikesActivity.class);

        Bundle bundle = new Bundle();
        // Passes the post shown here, whose likes the likes screen lists.
        bundle.putSerializable("response", buzz);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Builds one listener per profile id, so several views can share it.
     */
    private View.OnClickListener profileClickListener(String profileId) {
        return (v) -> {
                openProfile(profileId, v);

        };
	}

	/**
	 * Fills the author avatar in both the post header and the caption header, the title, the
	 * subtitle and the content image, and resolves pin. It requires buzz to have at least one
	 * action.
	 */
	void bindHeader() {
		RelativeLayout profileView = findViewById(R.id.profile_view);
		DensityImageView profilePic = profileView.findViewById(R.id.profile_pic);

        RelativeLayout messageProfileView = findViewById(R.id.message_profile_view);
        DensityImageView messageProfilePic = messageProfileView.findViewById(R.id.profile_pic);

        DensityImageView pinPic = findViewById(R.id.pin);
        RoundedImageView pinBackground = findViewById(R.id.pin_background);
        TextView title = findTextView(R.id.post_title);
		TextView subtitle = findTextView(R.id.post_subtitle);
        View.OnClickListener profileClick = profileClickListener(buzz.user.id);
        profilePic.setOnClickListener(profileClick);
        title.setOnClickListener(profileClick);
		// 40dp avatars in pixels, used for both headers.
		int picSize = AppUtils.dpToPx(40, getResources().getDisplayMetrics());
        profilePic.setOnClickListener(profileClick);
        profilePic.loadImage(buzz.user.imageSizes, R.drawable.content_pic_profile, picSize);
        messageProfileView.setOnClickListener(profileClick);
        messageProfilePic.loadImage(buzz.user.imageSizes, R.drawable.content_pic_profile, picSize);

        BuzzData.ActivityAction action = buzz.actions.get(0);
        if (null != action && null != action.content && null != action.content.imageSizes && null != pinPic) {
            pinPic.loadImage(action.content.imageSizes, R.drawable.content_pin, AppUtils.dpToPx(48, getResources().getDisplayMetrics()));
            // If the first action is a Pin, pin comes from its id. Otherwise the first Pin-type
            // action anywhere in the list is used, and pin stays unchanged when there is none.
            if (action.content.contentType.equals("Pin")) {
                pin = AppManager.findPinById(action.content.id);
                if (null != pin) {
                    if (null != pin.headlinePhoto && null != pin.headlinePhoto.photoSizes && null != pinBackground) {
                        pinBackground.loadImage(pin.headlinePhoto.photoSizes, R.drawable.empty, AppUtils.dpToPx(48, getResources().getDisplayMetrics()));
                    }
                }
            } else {
                for (BuzzData.ActivityAction innerAction : buzz.actions) {
                    if (innerAction.content != null && innerAction.content.contentType.equals("Pin")) {
                        pin = AppManager.findPinById(innerAction.content.id);
                        break;
                    }
                }
            }
        }

        // Shows or hides the square photo area depending on photoSizes.
        bindPhotos(buzz.photoSizes);

        title.setText(buzz.user.name);
		subtitle.setText(AppUtils.describeAction(action));
        ImageView pinImage = findImageView(R.id.pin);
        if (action != null && action.content != null) {
            ArrayList<ImageSize> sizes = action.content.imageSizes;
            if (null != sizes && sizes.size() > 0 && null != pinImage) {
                int width = pinImage.getLayoutParams().width;
                // Picks the URL that suits the view's layout width in pixels.
                String url = ImageSize.getPinDensityUrl(action.content.imageSizes, width);
                if (null != url) {
                    Picasso.get().load(url).into(pinImage);
                }
            }
        }
	}

    /**
     * Only the id is known here. The Profile carries it with the generic profile title and -1.
     */
    private void openProfile(String profileId, View view) {

        Intent intent = new Intent(CommentActivity.this, ProfileActivity.class);
        intent.putExtra("profile_key",
                new Profile(profileId, getString(R.string.profile), -1));
        startActivity(intent);
    }

	void bindMessageHeader() {
        View messageHeader = findViewById(R.id.message_header_layout);



		// The caption block shows only when the message has something other than digits; otherwise
		// it is hidden.
		if (!TextUtils.isDigitsOnly(buzz.message)) {
			TextView messageTextView = findTextView(R.id.message_text);
			TextView userNameTextView = findTextView(R.id.message_user);
			TextView postTime = findTextView(R.id.post_time);
			messageTextView.setText(buzz.message);
			AppUtils.applyMessageTags(this, messageTextView, buzz.messageTags);
			userNameTextView.setText(buzz.user.name);
			postTime.setText(AppUtils.formatTimeAgo(new org.joda.time.DateTime(buzz.created)));
			RelativeLayout header = findViewById(R.id.header_layout);
			// Showing a caption also makes the post header visible.
			header.setVisibility(View.VISIBLE);


            // Tapping the caption opens the caption menu, and tapping the user name opens the
            // author's profile.
            View.OnClickListener captionListener = v -> showCaptionMenu(v);
            messageHeader.setOnClickListener(captionListener);
            messageTextView.setOnClickListener(captionListener);

            userNameTextView.setOnClickListener(profileClickListener(buzz.user.id));
        } else {
            messageHeader.setVisibility(View.GONE);
        }
	}

    private void showCaptionMenu(View v) {
        // Owners get edit and remove caption. Others get report plus like or unlike, matching
        // isLiked. onOptionSelected maps the chosen label back to an action.
        ArrayList<String> menuItems = new ArrayList<>();
        if (isOwnPost) {
            menuItems.add(getString(R.string.edit_caption));
            menuItems.add(getString(R.string.remove_caption));
        } else {
            menuItems.add(getString(R.string.report_inappropriate));
            menuItems.add(getString(isLiked ? R.string.unlike : R.string.like));
        }
        showOptionsDialog(menuItems);
    }

    private void showPhotoMenu(View view) {
        // Same split as the caption menu, with photo items. On dismiss, the caption header's
        // highlight is cleared.
        ArrayList<String> menuItems = new ArrayList<>();
        if (isOwnPost) {
            menuItems.add(getString(R.string.edit_photo));
            menuItems.add(getString(R.string.remove_photo));
        } else {
            menuItems.add(getString(R.string.report_inappropriate));
            menuItems.add(getString(isLiked ? R.string.unlike : R.string.like));
        }
        showOptionsDialog(menuItems).setOnDismissListener((dialog) -> clearMessageActivated(dialog));
    }

    private void clearMessageActivated(DialogInterface dialogInterface) {
        View messageLayout = findViewById(R.id.message_header_layout);
        if (null != messageLayout)
            messageLayout.setActivated(false);
    }

    /**
     * Clears the highlight that showCommentMenu put on the tapped row.
     */
    private static void clearActivatedOnDismiss(View v, DialogInterface dialogInterface) {
        v.setActivated(false);
    }

	/**
	 * Redraws the caption, subtitle and photo from the current buzz after a reply. A null buzz
	 * means nothing is loaded yet.
	 */
	void refreshContent() {
		if (buzz == null) {
			return;
		}

		bindMessageHeader();

		// The subtitle changes only when there is at least one action.
		if (!buzz.actions.isEmpty()) {
			TextView subtitleTextView = findTextView(R.id.post_subtitle);
			subtitleTextView.setText(AppUtils.describeAction(buzz.actions.get(0)));
		}

        // Expects photoSizes to be non-null here, although bindPhotos also accepts null.
        if (buzz.photoSizes.isEmpty()) {
            View pictureLayout = findViewById(R.id.post_picture_header_layout);
            if (null != pictureLayout)
                pictureLayout.setVisibility(View.GONE);
        } else {
			bindPhotos(buzz.photoSizes);
		}

	}

    /**
     * Shows the photo area as a square as wide as the screen and loads the photo at that size. It
     * hides the area when there are no sizes.
     */
    private void bindPhotos(ArrayList<ImageSize> photoSizes) {

        ColorProgressBar progress = findViewById(R.id.post_picture_progress);
        DisplayMetrics metrics = getResources().getDisplayMetrics();


        View pictureLayout = findViewById(R.id.post_picture_header_layout);
        final ImageView postPicture = findImageView(R.id.post_picture);


        if (null != photoSizes && !photoSizes.isEmpty()) {

            if (null != pictureLayout) {
                pictureLayout.setVisibility(View.VISIBLE);
                pictureLayout.setOnClickListener((v) -> showPhotoMenu (v));

			    // Make the height the same as the width of the display
                int width = metrics.widthPixels;
                ViewGroup.LayoutParams params = pictureLayout.getLayoutParams();
                if (params != null) {
                    // Example: a screen 1080 pixels wide gives a 1080 by 1080 box, a URL chosen
                    // for width 1080, and a Picasso resize to 1080 by 1080.
                    params.height = metrics.widthPixels;

                    String url = ImageSize.getDensityUrl(photoSizes, width);

                    // With no URL or no progress view, the load is skipped.
                    if (StringUtils.isNotEmpty(url) && null != progress) {
                        progress.setVisibility(View.VISIBLE);

                        // Picasso runs the callback on the main thread. Both outcomes hide the
                        // spinner, and a failure shows the light gray color in place of the photo.
                        Picasso.get().load(url).resize(width, width).placeholder(R.color.gray_light).into(postPicture, new Callback() {
                            @Override
                            public void onError(Exception e) {
                                progress.setVisibility(View.INVISIBLE);
                                postPicture.setImageResource(R.color.gray_light);
                            }

                            @Override
                            public void onSuccess() {
                                progress.setVisibility(View.INVISIBLE);
                            }
                        });


                    }

                }
            }
        } else if (null != pictureLayout) {
            pictureLayout.setVisibility(View.GONE);
        }
    }

	/**
	 * Holds one comment row's views. createViewHolder finds them once and bindViewHolder reuses
	 * them.
	 */
	class CommentViewHolder {

		public TextView userName;

		public TextView postTime;

		public TextView message;

		public DensityImageView profilePic;

		public RelativeLayout profileView;
	}

	/**
	 * Hands back the feed, with its replaced or removed posts, together with position and
	 * pageIndex, then finishes. Back uses this, and so does a completed post delete.
	 */
	public void returnToFeed() {
		Intent intent = new Intent(this, FeedActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("updated_user_feed", this.feed);
		bundle.putInt("position", position);
		bundle.putInt("pageIndex", pageIndex);
		intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
	}

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes 111 as the request code, so refreshAfterChange goes down its generic path and
        // scrolls to the last row.
        if (requestCode == 111 && resultCode == 194 && data.hasExtra("feed_response")) {
            updateFromResponse(data.getStringExtra("feed_response"), requestCode, false);
        }
    }

	@Override
	public void onBackPressed() {
		// Back always reports the feed as RESULT_OK instead of doing a plain finish.
		returnToFeed();
	}

	/**
	 * Options menu including all actions
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item runs the same action as the tap menus. remove_comment passes a null comment
		// id, so it removes the caption, and report always targets the post.
		switch (item.getItemId()) {
			case R.id.edit_post:
                openEditPost();
				break;
			case R.id.remove_post:
				confirmRemovePost(this.postId);
				break;
			case R.id.report_inappropriate:
                confirmReportPost(postId);
				break;
			case R.id.remove_comment:
                confirmRemoveComment(postId, null);
				break;
			case R.id.like_post:
                setLiked(buzz.id, true);
				break;
			case R.id.unlike_post:
                setLiked(buzz.id, false);
				break;
		}
		// The base class still sees every selection.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This will actually choose the object menu item to use depending on the
	 * specific object data and whether or not the user is the owner
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Until a profile and a post with its author are loaded, the menu is left as the resource
		// declares it.
		if (AppManager.currentProfile == null || buzz == null || buzz.user == null) {
			return super.onPrepareOptionsMenu(menu);
		}

        View pictureView = findViewById(R.id.post_picture_header_layout);
        View messageView = findViewById(R.id.message_header_layout);

        // Photo and caption presence are read from view visibility, as set by bindPhotos and
        // bindMessageHeader.
        boolean hasPhoto = pictureView != null && pictureView.getVisibility() == View.VISIBLE;

        boolean hasMessage = messageView != null && messageView.getVisibility() == View.VISIBLE;

        MenuItem likeItem, unlikeItem;
        likeItem = menu.findItem(R.id.like_post);
        // Exactly one of like and unlike is visible, following isLiked.
        likeItem.setVisible(!isLiked);

        unlikeItem = menu.findItem(R.id.unlike_post);
        unlikeItem.setVisible(isLiked);

		if (isOwnPost) {

            // Owners see remove caption only when a caption is shown.
            if (hasMessage) {
                MenuItem deleteComment = menu.findItem(R.id.remove_comment);
                deleteComment.setVisible(true);
            }

            MenuItem edit = menu.findItem(R.id.edit_post);
            edit.setVisible(true);

            MenuItem delete = menu.findItem(R.id.remove_post);
            delete.setVisible(true);

		} else {
            // Others can report only when a photo or caption is visible.
            if (hasPhoto || hasMessage) {
                MenuItem report = menu.findItem(R.id.report_inappropriate);
                report.setVisible(true);
            }
		}

        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onError(int requestCode, String responseString, String errorMessage) {
		// A like that failed leaves the like state as the post last loaded has it.
		if (requestCode == 800) {
			runOnUiThread(() -> {
				// Restores isLiked from the loaded post's like list, then rebuilds the menu so
				// onPrepareOptionsMenu shows the restored label.
				isLiked = buzz.isLikedBy(AppManager.currentProfile.id);
				supportInvalidateOptionsMenu();
			});
		}
	}

	/**
	 * Own comments get edit and remove, while other people's get report. The row stays activated
	 * while the dialog is open and is cleared on dismiss.
	 */
	private void showCommentMenu(BuzzData.ActivityComment comment, String fromUserName, boolean isMine, boolean isPostOwner, View v) {
		ArrayList<String> menuItems = new ArrayList<>();
		if (!isMine) {
			menuItems.add(getString(R.string.report_inappropriate));
		} else {
			menuItems.add(getString(R.string.edit_comment));
			menuItems.add(getString(R.string.remove_comment));
		}
        v.setActivated(true);
        showCommentOptionsDialog(menuItems, comment, fromUserName).setOnDismissListener((dialog) -> clearActivatedOnDismiss(v, dialog));
    }
    private void showRemovedToast() {
        Toast.makeText(this, R.string.removed, Toast.LENGTH_SHORT).show();
    }

    private void clearCommentInput() {
        commentInput.setText("");
        AppUtils.hideKeyboard(this, getCurrentFocus());
    }

    private void showReportResponseToast() {
        // The string contains an APP_NAME token, which is replaced by the app's name.
        Toast.makeText(CommentActivity.this, getString(R.string.report_inappropriate_response).replace("APP_NAME", getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
    }

    private void showDeletedToast() {
        Toast.makeText(this, R.string.removed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ends edit mode in the UI: empties the box, hides the keyboard and sets the button label back
     * from Edit to Post.
     */
    private void resetCommentInputAfterPost() {
        commentInput.setText("");
        AppUtils.hideKeyboard(CommentActivity.this, commentInput);
        findButton(R.id.post_comment).setText(getString(R.string.post));
    }

    /**
     * Parses a FeedResponse and ignores it unless it has at least one activity. The first activity
     * becomes buzz. The feed entry with the same id is replaced, or removed when isDeleted, and
     * the scan stops at the first match. The redraw goes through runOnUiThread, which runs at once
     * when already on the UI thread.
     */
    private void updateFromResponse(String responseString, int requestCode, boolean isDeleted) {
        FeedResponse response = AppUtils.parseJson(FeedResponse.class, responseString, false);
        if (response != null && response.response != null && response.response.activities != null
                && !response.response.activities.isEmpty()) {
            String activityId;
            if (null == feed) {
                feed = new UserFeed();
                feed.activities = response.response.activities;
                // A post fetched by target_id gets its owner and like state here.
                isOwnPost = AppManager.currentProfile.id.equals(feed.activities.get(0).user.id);
                isLiked = feed.activities.get(0).isLikedBy(AppManager.currentProfile.id);
            }
            // Example: the reply's first id is "a2" and feed is [a1, a2, a3]. Index 1 is set to
            // the new post, or removed so that feed becomes [a1, a3].
            activityId = (buzz = response.response.activities.get(0)).id;
            for (int x = 0; x < feed.activities.size(); x++) {
                BuzzData nextBuzz = feed.activities.get(x);
                if (activityId.equals(nextBuzz.id)) {
                    if (isDeleted) {
                        feed.activities.remove(x);
                    } else {
                        feed.activities.set(x, buzz);
                    }
                    break;
                }
            }
            runOnUiThread(() -> refreshAfterChange(requestCode, isDeleted));
        }
    }

    private void refreshAfterChange(int requestCode, boolean isDeleted) {
        if (requestCode == 374) {
            init();
        } else {
            // Every other code refreshes in place instead of rebuilding.
            ListView mainListView = findViewById(R.id.list_view);
            if (mainListView != null) {
                @SuppressWarnings("unchecked")
                AdapterUpdater<BuzzData.ActivityComment, CommentViewHolder> adapter = (AdapterUpdater<BuzzData.ActivityComment, CommentViewHolder>) ((HeaderViewListAdapter) mainListView
                        .getAdapter()).getWrappedAdapter();
                if (adapter != null) {
                    adapter.setItems(buzz.comments);
                }
                // A like reply only redraws the likes count. Other replies jump to the last row,
                // so a new comment comes into view.
                if (requestCode == 800) {
                    bindLikesCount(findViewById(R.id.likes_layout));
                } else {
                    mainListView.setSelection(mainListView.getCount() - 1);
                }
                // After a delete the post content is not bound again.
                if (!isDeleted) {
                    refreshContent();
                }
                findTextView(R.id.post_time).setText(
                        AppUtils.formatTimeAgo(new org.joda.time.DateTime(buzz.created)));
            }
        }
        // The menu is rebuilt in every case, so the like/unlike and owner items follow the new
        // state.
        supportInvalidateOptionsMenu();
    }

	/**
	 * super.onCreate is not called here; the base class's setupActivity is called in its place,
	 * hence the suppressed lint check.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupActivity(savedInstanceState, true, R.layout.activity_comments, R.menu.activity_comments);

        commentInput = findViewById(R.id.comment_text);
        AppUtils.setupMentions(this, commentInput, mentionProfiles);

        Bundle bundle = getIntent().getExtras();
        // Feed path: the post at activityIndex is shown at once, with negative indexes clamped to
        // 0.
        if (bundle != null && getIntent().hasExtra("response")) {
            this.feed = (UserFeed) bundle.getSerializable("response");
            this.position = bundle.getInt("position");
            this.pageIndex = bundle.getInt("pageIndex");
            if (this.feed.activities != null) {

                int activityIndex = bundle.getInt("activityIndex");
                if (activityIndex < 0) {
                    activityIndex = 0;
                }

                this.buzz = this.feed.activities.get(activityIndex);
                postId = this.buzz.id;

                // Requires a signed-in currentProfile.
                String meId = AppManager.currentProfile.id;
                isOwnPost = meId.equals(buzz.user.id);
                isLiked = this.buzz.isLikedBy(meId);

                init();
            }
        }
        else if (bundle != null && getIntent().hasExtra("target_id")) {
            // Id-only path: the screen stays unbound until the reply builds feed and buzz in
            // updateFromResponse.
            postId = bundle.getString("target_id");

            AppManager.getRequestManager().getAsync(ApiEndpoints.getBuzz(postId), this);
        }

        // The keyboard opens and the input takes focus on both paths.
        if (commentInput != null) {
            AppUtils.showKeyboard(this, commentInput, false);
            commentInput.requestFocus();
        }

	}

    void setupPinClick() {
        DensityImageView pinImage = findViewById(R.id.pin);
        pinImage.setOnClickListener((v) -> openPin(v));
    }

    /**
     * Pin content opens the pin details only once bindHeader has resolved pin. Any other content
     * type opens the trophy case for its id, along with whether it is the viewer's own. Nothing
     * opens without game data or a content id.
     */
    private void openPin(View v) {

        BuzzData.ActivityAction action = buzz.actions.get(0);
        if (null == action || null == action.content || TextUtils.isEmpty(action.content.id) || null == AppManager.gameData) return;
        Intent intent = null;

        if (action.content.contentType.equals("Pin")) {
            if (pin != null) {
                intent = new Intent(this, PinDetailActivity.class);
                intent.putExtra("pinData", pin);
            }
        } else {
            intent = new Intent(this, TrophyCaseFullViewActivity.class);
            intent.putExtra("is_own_content", isOwnPost);
            intent.putExtra("badgeID", action.content.id);
        }

        if (null != intent)
            startActivity(intent);
	}

	void startEditComment(BuzzData.ActivityComment comment) {
		// While set, the next submit edits this comment instead of posting a new one. It is
		// cleared on request code 778.
		editingComment = comment;
		// The text is rebuilt with its mention spans, which refills mentionProfiles, and the
		// cursor goes to the end of the plain message.
		this.commentInput.setText(AppUtils.buildTaggedText(this, comment.message, comment.messageTags, mentionProfiles));
		this.commentInput.setSelection(comment.message.length());
		this.commentInput.requestFocus();
		Button button = findButton(R.id.post_comment);
		// The button reads Edit until resetCommentInputAfterPost sets it back.
		button.setText(getString(R.string.edit));
		AppUtils.showKeyboard(this, this.commentInput, true);
	}

	/**
	 * This will handle removing comments, posts, including selected object from
	 * feed
	 */
	@Override
	public void onComplete(int requestCode, String responseString) {

		// Replies are handled by request code. Codes not listed here only reach the base class.
		if (requestCode == 22 || requestCode == 24) {
            runOnUiThread(this::showReportResponseToast);

		} else if (requestCode == 374 || requestCode == 800) {
			// These replies only refresh the screen from the returned post.
			updateFromResponse(responseString, requestCode, false);

        } else if (requestCode == 888 || requestCode == 26) {
            // Shows the removed toast, clears the input and refreshes.
            runOnUiThread(this::showRemovedToast);
            runOnUiThread(this::clearCommentInput);
            updateFromResponse(responseString, requestCode, false);

        } else if (requestCode == 777) {
            runOnUiThread(this::clearCommentInput);
            updateFromResponse(responseString, requestCode, false);

        } else if (requestCode == 27) {
            // The post is dropped from feed first, so returnToFeed sends back the list without it.
            updateFromResponse(responseString, requestCode, true);
            runOnUiThread(this::showDeletedToast);
            returnToFeed();

        } else if (requestCode == 778) {

			// Ends editing: the new comment list is shown, editingComment is cleared, and the
			// input and button label are reset.
			updateFromResponse(responseString, requestCode, false);
			this.editingComment = null;
			runOnUiThread(this::resetCommentInputAfterPost);
        }

        // The base class sees every reply after the handling above.
        super.onComplete(requestCode, responseString);
	}


    /**
     * Strips the restricted symbol from the input when the resulting text would
     * contain it three times in a row.
     */
    private static CharSequence filterInput(CharSequence source, int start,
                                    int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would be after the edit: dest before dstart, then the new source,
        // then dest after dend. Example with symbol '!': typing '!' at the end of "hi!!" gives
        // "hi!!!", so the '!' is stripped from source, "" is returned and "hi!!" stays. Returning
        // null accepts the input.
        StringBuilder resultText = new StringBuilder();

        String textBefore = dest.subSequence(0, dstart).toString();
        resultText.append(textBefore)
			    .append(source)
                .append(dest.subSequence(dend, dest.length()).toString());
        String result = resultText.toString();

        String symbol = AppUtils.getRepeatRestrictedSymbol();
        if (result.contains(symbol + symbol + symbol)) {

            return (source.toString()).replaceAll(AppUtils.getRepeatRestrictedSymbol(), "");
        }
        return null;
    }

	/**
	 * Opens the same list dialog with no comment attached, so report targets the post.
	 */
	private AlertDialog showOptionsDialog(ArrayList<String> options) {
		return showCommentOptionsDialog(options, null, null);
	}

	/**
	 * Shows the labels as a tap list and returns the shown dialog, so callers can attach a dismiss
	 * listener.
	 */
	private AlertDialog showCommentOptionsDialog(ArrayList<String> options,final BuzzData.ActivityComment comment,final String fromUserName) {

		ListAdapter adapter = new ArrayAdapter<>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				options);

        return new AlertDialog.Builder(this)
                .setAdapter(adapter, (dialog, which) -> {
                    onOptionSelected(adapter, comment, fromUserName, dialog, which); })
                .show();
	}

    /**
     * Maps the tapped label back to an action by comparing it with the string resources, so menu
     * labels must match those resources. Checks run in order and the first match wins. Comment
     * actions need a non-null comment.
     */
    private void onOptionSelected(ListAdapter adapter, BuzzData.ActivityComment comment, String fromUserName, DialogInterface dialog, int which) {
        Object item = adapter.getItem(which);
        if (item == null) {
            return;
        }

        if (item.equals(getString(R.string.edit_post)) || item.equals(getString(R.string.edit_photo)) || item.equals(getString(R.string.edit_caption))) {
            openEditPost();

        } else if (item.equals(getString(R.string.remove_post))) {
            confirmRemovePost(postId);

        } else if (item.equals(getString(R.string.like)) || item.equals(getString(R.string.unlike))) {
            // Toggles the like: likes when not liked, unlikes when liked.
            setLiked(postId, !isLiked);

        } else if (item.equals(getString(R.string.edit_caption))) {
            openEditPost();

        } else if (item.equals(getString(R.string.remove_caption))) {
            confirmRemoveComment(postId, null);

        } else if (item.equals(getString(R.string.remove_photo))) {
            confirmRemovePhoto(postId);

        } else if (item.equals(getString(R.string.report_inappropriate))) {
            if (comment == null) {
                confirmReportPost(postId);
            } else {
                confirmReportComment(postId, comment.id, fromUserName);
            }

        } else if (comment != null) {
            if (item.equals(getString(R.string.remove_comment))) {

                confirmRemoveComment(postId, comment.id);

            } else if (item.equals(getString(R.string.edit_comment))) {
                startEditComment(comment);
            }
        }
        // The options dialog is closed after every choice.
        dialog.dismiss();
    }
    /**
     * Owners get edit, only when pin is known, plus remove. Others get report when a photo or
     * caption is visible. Everyone gets like or unlike.
     */
    private void showPostMenu(View view) {
        boolean isPostOwner = AppManager.currentProfile.id.equals(buzz.user.id);
        ArrayList<String> menuItems = new ArrayList<>();

        if (isPostOwner) {

            if (pin != null) {
                menuItems.add(getString(R.string.edit_post));
            }

            menuItems.add(getString(R.string.remove_post));

        } else {
            View pictureLayout = findViewById(R.id.post_picture_header_layout);
            View messageLayout = findViewById(R.id.message_header_layout);

            boolean hasPhoto = pictureLayout != null && pictureLayout.getVisibility() == View.VISIBLE;
            boolean hasMessage = messageLayout != null && messageLayout.getVisibility() == View.VISIBLE;

            if (hasPhoto || hasMessage) {
                menuItems.add(getString(R.string.report_inappropriate));
            }
        }

        menuItems.add(getString(isLiked ? R.string.unlike : R.string.like));
        showOptionsDialog(menuItems);

    }

}

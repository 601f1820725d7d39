package com.lanretro.joulebug.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.pbj.carebug.R;

/**
 * The status bar on top of a challenge's pages: when the challenge begins or ends, and one of four
 * items: 1 join, 2 member and invite, 3 prizes, 4 why the user cannot join. Its buttons report to
 * the hosting activity when it listens for clicks.
 */
public class ChallengeStatusHeader extends LinearLayout {
    private static final int[] BUTTON_IDS = {R.id.challenge_join_button, R.id.challenge_member_button,
            R.id.challenge_invite_button, R.id.prize_button, R.id.spinner_info};

    private TextView statusText;
    private TextView infoText;

    public ChallengeStatusHeader(Context context) {
        super(context);
        initViews();
    }

    public ChallengeStatusHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ChallengeStatusHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        if (getId() == NO_ID) {
            setId(R.id.challenge_status_header);
        }
        inflate(getContext(), R.layout.challenge_status_header, this);
        statusText = findViewById(R.id.challenge_status_text);
        infoText = findViewById(R.id.spinner_info);

        // The activity showing the challenge handles the buttons.
        OnClickListener listener = getContext() instanceof OnClickListener ? (OnClickListener) getContext() : null;
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(listener);
        }
    }

    /**
     * Shows the challenge's date status and, for item 4, the short reason it cannot be joined.
     */
    public void setChallenge(Challenge challenge) {
        if (challenge == null) {
            return;
        }
        statusText.setText(challenge.getDateStatus());
        if (challenge.isChallengeFinished()) {
            infoText.setText(R.string.challenge_finished);
        } else if (challenge.joinEligibility != null && !TextUtils.isEmpty(challenge.joinEligibility.shortReason)) {
            infoText.setText(challenge.joinEligibility.shortReason);
        } else {
            infoText.setText(R.string.challenge_joining_disabled);
        }
    }

    /**
     * Shows or hides one item: 1 join, 2 member and invite, 3 prizes, 4 the join info.
     */
    public void setItemVisible(int item, boolean visible) {
        int itemId;
        switch (item) {
            case 1:
                itemId = R.id.challenge_join_button;
                break;
            case 2:
                itemId = R.id.challenge_member_container;
                break;
            case 3:
                itemId = R.id.prize_button;
                break;
            case 4:
                itemId = R.id.spinner_info;
                break;
            default:
                return;
        }
        findViewById(itemId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

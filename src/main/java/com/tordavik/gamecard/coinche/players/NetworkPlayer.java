/*
 * Represents a coinche player whose moves come from a remote client over a socket connection. Each
 * request method (announce, cheat announces, card) clears its answer field and sends a request
 * through the message manager. It then loops, blocking on this object's monitor until a callback
 * stores the answer and wakes it, or until the wait times out. After each timeout while the player
 * is still playing, it reports the missing answer to the shared game core. The state field,
 * written by both the game thread and the callbacks, ends a loop on stop, replacement or coinche.
 */
package com.tordavik.gamecard.coinche.players;

import android.util.Log;

import com.tordavik.gamecard.coinche.comm.ServerSocketMessageManager;
import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.CheatAnnounceList;
import com.tordavik.gamecard.coinche.object.CoincheCard;
import com.tordavik.gamecard.coinche.object.PlayerInfo;
import com.tordavik.gamecard.common.comm.SocketConnectionInterface;
import com.tordavik.gamecard.common.object.Card;

public class NetworkPlayer extends CoinchePlayer
{
	private static final String	LOG_TAG	= "NetworkPlayer";

	private ServerSocketMessageManager	messageManager;
	private Announce					announce;
	private Card						card;
	private CheatAnnounceList			cheatAnnounces;

	/**
	 * Same as the other constructor, with the arguments in the opposite order.
	 */
	public NetworkPlayer(PlayerInfo playerInfo, SocketConnectionInterface messageThread)
	{
		this(messageThread, playerInfo);
	}

	public NetworkPlayer(SocketConnectionInterface messageThread, PlayerInfo playerInfo)
	{
		super(playerInfo);
		// The manager is given this player as well as the connection.
		messageManager = new ServerSocketMessageManager(messageThread, this);
		state = STATE_NORMAL;
	}


	@Override
	public Announce announce()
	{
		// The answer is cleared before the request is sent, so a reply that arrives quickly is not
		// wiped out afterwards.
		announce = null;
		state = STATE_NORMAL;
		messageManager.send(1, 2);
		boolean playing;
		do
		{
			waitUntilAnnouncePlayed();
			// This is re-read after every wake-up. If the player has left the game, the loop ends
			// and the method returns whatever announce is set, possibly null.
			playing = CoincheResources.getCoincheResources().couincheCommon.isPlaying(this);
			if (state != STATE_STOPPED && state != STATE_REPLACED && state != STATE_COINCHED && playing)
			{
				// no answer before the timeout
				if (announce == null)
				{
					// A timeout with no answer is reported on each pass. The loop then waits again
					// unless the state or the playing flag has changed meanwhile.
					CoincheResources.getCoincheResources().couincheCommon.playerDoNotResponds(this);
				}
				else
				{
					state = STATE_NORMAL;
				}
			}
		}
		while (state != STATE_STOPPED && state != STATE_REPLACED && state != STATE_COINCHED && announce == null && playing);
		return announce;
	}

	private void waitUntilAnnouncePlayed()
	{
		state = STATE_WAITING_FOR_ANNOUNCE;
		synchronized (this)
		{
			try
			{
				// Each wait lasts at most 30 seconds; an interrupt is only logged and treated like
				// a timeout. An answer that came before the wait is not waited for.
				if (announce == null)
					this.wait(MAX_WAITING_TIME);
			}
			catch (InterruptedException e)
			{
				Log.e(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public void announcePlayed(Announce announce)
	{
		// The field is written before notifyAll, and the waiter checks it before waiting, so an
		// answer that comes early is kept.
		this.announce = announce;
		synchronized (this)
		{
			this.notifyAll();
		}
	}
	
	@Override
	public CheatAnnounceList playCheatAnnounce()
	{
		// The remote client is asked only when findCheatAnnounces has entries. Otherwise a new
		// list for this position is returned without any network traffic.
		if(findCheatAnnounces().size() > 0)
		{
			cheatAnnounces = null;
			state = STATE_NORMAL;
			messageManager.send(12, 2);
			boolean playing;
			do
			{
				waitUntilCheatAnnouncePlayed();
				playing = CoincheResources.getCoincheResources().couincheCommon.isPlaying(this);
				// Unlike the announce loop, a coinche does not end this loop; only a stop, a
				// replacement, leaving play or an answer does.
				if (state != STATE_STOPPED && state != STATE_REPLACED && playing)
				{
					// no answer before the timeout
					if (cheatAnnounces == null)
					{
						CoincheResources.getCoincheResources().couincheCommon.playerDoNotResponds(this);
					}
					else
					{
						state = STATE_NORMAL;
					}
				}
			}
			while (state != STATE_STOPPED && state != STATE_REPLACED && playing && cheatAnnounces == null);
			return cheatAnnounces;
		}
		return new CheatAnnounceList(position);
	}
	
	private void waitUntilCheatAnnouncePlayed()
	{
		state = STATE_WAITING_FOR_CHEAT_ANNOUNCE;
		synchronized (this)
		{
			try
			{
				if (cheatAnnounces == null)
					this.wait(MAX_WAITING_TIME);
			}
			catch (InterruptedException e)
			{
				Log.e(LOG_TAG, e.toString());
			}
		}
	}
	
	@Override
	public void cheatAnnouncePlayed(CheatAnnounceList cheatAnnounces)
	{
		this.cheatAnnounces = cheatAnnounces;
		synchronized (this)
		{
			this.notifyAll();
		}
	}

	@Override
	public void playerHasCouinche()
	{
		// A coinche wakes a waiting announce() call. That loop then exits on STATE_COINCHED, and
		// announce() returns its current value, which may be null.
		state = STATE_COINCHED;
		messageManager.send(1, 3);
		synchronized (this)
		{
			this.notifyAll();
		}
	}

	@Override
	public CoincheCard playCard()
	{
		CoincheCard playedCard = null;
		card = null;
		int cardIndex = 0;
		state = STATE_NORMAL;
		messageManager.send(2, 2);
		boolean playing;
		do
		{
			waitUntilCardPlayed();
			playing = CoincheResources.getCoincheResources().couincheCommon.isPlaying(this);
			if (state != STATE_STOPPED && state != STATE_REPLACED && playing)
			{
				// no answer before the timeout
				if (card == null)
				{
					CoincheResources.getCoincheResources().couincheCommon.playerDoNotResponds(this);
				}
				else
				{
					state = STATE_NORMAL;
				}
			}
		}
		while (state != STATE_STOPPED && state != STATE_REPLACED && playing && card == null);
		// The client's card is matched by equals against the hand and not used directly. For
		// example, a match in slot 3 plays playCard(3). Null slots are skipped. With no match, the
		// index ends at getNbCardMax() and that value is passed on.
		if (card != null && playing)
		{
			for (; cardIndex < getNbCardMax(); cardIndex++)
			{
				if(getCard(cardIndex) != null && card.equals(getCard(cardIndex)))
				{
					break;
				}
			}
			playedCard = playCard(cardIndex);
		}
		return playedCard;
	}

	private void waitUntilCardPlayed()
	{
		state = STATE_WAITING_FOR_CARD;
		synchronized (this)
		{
			try
			{
				if (card == null)
					this.wait(MAX_WAITING_TIME);
			}
			catch (InterruptedException e)
			{
				Log.e(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public void cardPlayed(Card card)
	{
		this.card = card;
		synchronized (this)
		{
			this.notifyAll();
		}
	}

	@Override
	public void replacedByPlayer(CoinchePlayer player)
	{
		// The wait helpers set state 1, 2 or 6 just before blocking, so this tells which request is
		// pending. The replacing player answers it, and state 3 then ends the waiting loop.
		if (state == STATE_WAITING_FOR_ANNOUNCE)
		{
			// The replacing player's request runs on the calling thread, before the waiting loop
			// is woken.
			announce = player.announce();
			synchronized (this)
			{
				this.notifyAll();
			}
		}
		else if (state == STATE_WAITING_FOR_CARD)
		{
			card = player.playCard();
			synchronized (this)
			{
				this.notifyAll();
			}
		}
		else if (state == STATE_WAITING_FOR_CHEAT_ANNOUNCE)
		{
			cheatAnnounces = player.playCheatAnnounce();
			synchronized (this)
			{
				this.notifyAll();
			}
		}
		// Set last, so that when the woken loop next checks the state, it stops waiting instead of
		// reporting a timeout.
		state = STATE_REPLACED;
	}

	@Override
	public void updateContent(int messageType, int messageSubType, String... messages)
	{
		// Forwards game updates to the remote client unchanged.
		messageManager.send(messageType, messageSubType, messages);
	}

	public ServerSocketMessageManager getMessageManager()
	{
		return messageManager;
	}
	
	@Override
	public void leave()
	{
		messageManager.closeAll();
	}
}

package com.tordavik.gamecard.coinche.players;

import com.tordavik.gamecard.coinche.comm.MessageManager;
import com.tordavik.gamecard.coinche.object.Announce;
import com.tordavik.gamecard.coinche.object.PlayerInfo;

/**
 * Human player on a networked client; a coinche is forwarded to the server rather than applied
 * locally.
 */
public class HumanClientPlayer extends HumanPlayer{
	
 
	private MessageManager messageManager;

	public HumanClientPlayer(PlayerInfo playerInfo) {
		super(playerInfo);
	}

	public void setMessageManager(MessageManager messageManager) {
		this.messageManager = messageManager;
	}
	
	@Override
	public boolean playerCouinche(Announce announce) {
		// Cas spécial pour un client en réseau connecté sur un serveur : on envoie la coinche au serveur
		//pour qu'il le traite
	
		messageManager.send(1, 3, announce.serialize());
		return true;
		
	}

}

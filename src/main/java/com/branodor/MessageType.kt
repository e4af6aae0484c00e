package com.branodor

/**
 * Types de messages possibles dans l'interface de tchat.
 */
enum class MessageType {
    PUBLIC,      // Message dans un canal
    PRIVATE,     // Message privé
    ACTION,      // Action (/me)
    JOIN,        // Arrivée d'un utilisateur dans un canal
    /**
     * QUIT means leaving the whole server, whereas PART means leaving one channel.
     */
    QUIT,        // Départ d'un utilisateur déconnecté du serveur
    PART,        // Départ d'un utilisateur quitté du canal
    KICK,        // Expulsion d'un utilisateur
    NICK_CHANGE, // Changement de pseudonyme
    MODE,        // Changement de mode
    NOTICE,      // Notice
    /**
     * SYSTEM and ERROR are local lines for the interface rather than IRC commands.
     */
    SYSTEM,      // Information système
    ERROR        // Erreur
}

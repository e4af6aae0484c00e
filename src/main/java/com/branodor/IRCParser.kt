package com.branodor

/**
 * Parseur de messages IRC.
 * 
 * Cette classe convertit les messages IRC bruts en objets [IRCEvent]
 * structurés. Elle ignore certains numériques et commandes sans intérêt
 * pour l'interface.
 * 
 * Format des messages IRC :
 *   :préfixe COMMANDE paramètres :trailing
 * 
 * Commandes et numériques traités :
 * - 001: Confirmation de connexion
 * - 311: Informations sur un utilisateur (WHOIS)
 * - 353: Liste des utilisateurs d'un canal (NAMES)
 * - 366: Fin de la liste des utilisateurs
 * - 433: Pseudonyme déjà utilisé
 * - NOTICE, JOIN, KICK, MODE, NICK, PART, PING, QUIT, PRIVMSG
 */
class IRCParser {
    // Numériques et commandes ignorés
    private val ignored = setOf(
        "002","003","004","005","251","252","253","254","255", // Messages de bienvenue du serveur
        "265","266", // LUSERS
        "372","375","376", // MOTD
        "332","333","TOPIC", // Sujet du canal
        "250","042","282", // Stats serveur
        "301","312","313","317","318","319","320","378" // WHOIS détails
    )
    
    /**
     * Parse un message IRC brut en [IRCEvent].
     * @param line Le message IRC brut reçu du serveur
     * @return L'événement typé correspondant, ou null si le message est ignoré
     */
    fun parse(line: String): IRCEvent? {
        if (line.isBlank()) return null // Ligne vide, rien à parser
        var msg = line // Copie locale pour manipulation
        var prefix: String? = null // Préfixe du message (optionnel)
        if (msg.startsWith(":")) { // Si la ligne commence par ':', il y a un préfixe
            val idx = msg.indexOf(' ') // Position du premier espace
            if (idx == -1) return null // Format invalide
            prefix = msg.substring(1, idx) // Extrait le préfixe sans le ':'
            msg = msg.substring(idx + 1) // Reste du message après le préfixe
        }
        // With no prefix the nick is empty; for ":nick!user@host" only "nick" is kept.
        val nick = prefix?.split("!")?.get(0) ?: "" // Extrait le nick du préfixe (partie avant '!')
        // Splitting on single spaces means a double space yields empty parameters, which shifts
        // the positions read by getOrElse below.
        val parts = msg.split(" ") // Découpe le message en parties
        if (parts.isEmpty()) return null // Rien à parser
        val command = parts[0] // Premier mot = code de commande
        val params = parts.drop(1).toMutableList() // Parametres du message
        var trailing: String? = null // Partie finale après ':'
        // The first parameter starting with ':' begins the trailing part; everything after it,
        // spaces included, belongs to that one field.
        val trailingIdx = params.indexOfFirst { it.startsWith(":") } // Trouve l'indice du trailing
        if (trailingIdx != -1) { 
            // Example: params [#chan, :hello, world] give trailing "hello world" and leave params
            // [#chan].
            trailing = params.drop(trailingIdx).joinToString(" ").substring(1) // Prend tout le reste comme trailing
            // Removing from the end backwards keeps the remaining indices valid while the list
            // shrinks.
            for (i in params.size - 1 downTo trailingIdx) params.removeAt(i) // Supprime les parametres traités
        }
        // The check comes after splitting but before the when, so ignored codes return null
        // whatever their parameters.
        if (command in ignored) return null // Message ignoré
        
        when (command) {
            "001" -> return IRCEvent.Connected // Confirmation de connexion réussie
            "433" -> return IRCEvent.NicknameInUse(params.getOrElse(1) { "" }) // Pseudonyme déjà pris
            
            "353" -> {
                // Réponse NAMES (liste des utilisateurs du canal)
                val channel = params.getOrElse(2) { "" }
                // A missing trailing yields an empty list rather than null, so the event always
                // carries a list.
                val names = when (trailing) {
                    null -> emptyList() // Pas de trailing, liste vide
                    else -> {
                        // Only the first character is checked, so a name such as "@+nick" keeps
                        // "+nick" as the nick with OPERATOR rank.
                        trailing.split(" ") // Découpe la liste sur les espaces
                            .filter { it.isNotBlank() }
                            .map { name ->
                                when (name.firstOrNull()) {
                                    '@' -> name.drop(1) to UserRank.OPERATOR // Opérateurs
                                    '%' -> name.drop(1) to UserRank.HALF_OP // Demi-opérateurs
                                    '+' -> name.drop(1) to UserRank.VOICE // Voix
                                    '~' -> name.drop(1) to UserRank.OWNER // Propriétaires
                                    else -> name to UserRank.USER // Utilisateurs normaux sans rang
                                }
                            }
                    }
                }
                
                return IRCEvent.NameList(channel, names)
            }
            
            "366" -> {
                // RPL_ENDOFNAMES  : Indique la fin de la liste des utilisateurs du canal
                val channel = params.getOrElse(1) { "" }
                return IRCEvent.EndOfNames(channel)
            }
            
            "JOIN" -> {
                // Arrivée d'un utilisateur dans un canal
                val channel = params.getOrNull(0)?.removePrefix(":") ?: trailing ?: "" // Canal
                return IRCEvent.Join(nick, channel)
            }
            
            "PART" -> {
                // Départ d'un utilisateur d'un canal
                val channel = params.getOrElse(0) { "" } // Canal
                return IRCEvent.Part(nick, channel, trailing)
            }
            
            "KICK" -> {
                // Expulsion d'un utilisateur
                val channel = params.getOrElse(0) { "" } // Canal
                val targetNick = params.getOrElse(1) { "" } // Pseudo expulsé
                return IRCEvent.Kick(nick, channel, targetNick, trailing)
            }
            
            "NICK" -> {
                // Changement de pseudonyme
                val newNick = trailing ?: params.getOrNull(0) ?: "" // Nouveau pseudo
                return IRCEvent.NickChange(nick, newNick)
            }
            
            "MODE" -> {
                // Changement de permissions
                val channel = params.getOrElse(0) { "" }
                // Everything after the channel is kept as given, e.g. ["+o", "nick"] for "MODE
                // #chan +o nick".
                val modes = params.drop(1) // Liste des modes appliqués
                return IRCEvent.Mode(nick, channel, modes)
            }
            "PING" -> {
                // Keepalive du serveur
                val server = trailing ?: params.getOrNull(0) ?: ""
                return IRCEvent.Ping(server)
            }
            
            "QUIT" -> {
                // Déconnexion d'un utilisateur (notification)
                return IRCEvent.Quit(nick, trailing)
            }
            
            "PRIVMSG" -> {
                // Message normal (canal ou privé)
                val target = params.getOrElse(0) { "" } // Où diriger le message
                val text = trailing ?: ""
                if (text.startsWith("\u0001ACTION ")) { // Message d'action IRC (CTCP)
                    val action = text.removeSurrounding("\u0001").removePrefix("ACTION ") // Enleve le formatage CTCP
                    return IRCEvent.Action(nick, target, action)
                }
                return IRCEvent.Message(nick, target, text)
            }
            
            "NOTICE" -> {
                // Notice (général)
                val target = params.getOrElse(0) { "" } // Diriger le message (canal ou soi-même)
                val text = trailing ?: ""
                return IRCEvent.Notice(nick, target, text)
            }
            
            "311" -> { // RPL_WHOISUSER - Informations sur l'utilisateur
                // Format : :serveur 311 <moi> <pseudo> <identifiant> <hote> * :<âge>|<genre>|<ville>|<pays>|<cam>(optionnel)
                val targetNick = params.getOrElse(1) { "" } // Pseudonyme de la cible
                // The real-name field is split on '|'; "25|H|Paris|FR" gives four fields, leaving
                // cam as null.
                val profileFields = trailing?.split("|") ?: emptyList() // Infos supplémentaires séparées par |
                val host = params.getOrElse(3) { "" } // <hote>; params[2] is the ident
                // The raw trailing is also kept unsplit as the real name.
                val realname = trailing ?: ""
                // Extraction des champs optionnels
                val age = if (profileFields.isNotEmpty()) profileFields[0] else "0"
                val gender = if (profileFields.size > 1) profileFields[1] else ""
                val city = if (profileFields.size > 2) profileFields[2] else ""
                val country = if (profileFields.size > 3) profileFields[3] else ""
                val cam = if (profileFields.size > 4) profileFields[4] else null
                return IRCEvent.WhoisReply(targetNick, host, realname, age, gender, city, country, cam)
            }
            
            else -> return null
        }
    }
}

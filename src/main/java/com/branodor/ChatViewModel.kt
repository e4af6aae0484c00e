/*
 * Drives a chat screen over a shared IRC client: it mirrors the client's connection state and
 * message history into one ChatUiState flow, turns incoming IRC events into user-list,
 * private-chat and history changes, and turns typed text into raw IRC commands. The init block
 * subscribes to the client's flows first, then either starts a connection or, if the client is
 * already connected, asks for a NAMES list instead. After Connected, NICK, USER, an optional
 * NickServ IDENTIFY and JOIN are sent under the hasAuthenticated guard. Public lines go to the
 * client's history, private ones stay in this state, and currentPmTarget decides where typed text
 * is routed.
 */
package com.branodor

import android.app.Application
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * ViewModel du chat - Le client est un singleton qui persiste entre les écrans
 */
class ChatViewModel(
    application: Application,
    private val server: String,
    private val port: Int,
    private val nickname: String,
    private val channel: String,
    private val age: String,
    private val gender: String,
    private val city: String,
    private val country: String,
    private val cam: String?,
    private val nickserv: String?
) : AndroidViewModel(application) {

    /**
     * The client is shared: its messages, connectionState and events flows are read here, and
     * nothing in this class closes its connection, so history outlives this ViewModel.
     */
    private val client = OkHttpIRCClient.instance
    /**
     * Starts with the constructor's channel and nickname; currentNick later follows NICK events,
     * while the nickname field never changes.
     */
    private val _uiState = MutableStateFlow(ChatUiState(channel = channel, currentNick = nickname))
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * Nullable because disconnect releases the engine and sets this to null.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set to true only inside the init callback, when both engine start-up and the French language
     * succeed; every announcement checks it.
     */
    private var ttsReady = false
    /**
     * Guards the registration sequence in the connection-state collector so it is started at most
     * once per ViewModel.
     */
    private var hasAuthenticated = false

    /**
     * Nick of the open private tab, or null for the public channel; startPrivateChat, selectTab,
     * closePm and updateNick keep it equal to activePmNick.
     */
    private var currentPmTarget: String? = null

    init {
        Log.d("ChatViewModel", "Initialisation du ViewModel")

        // TTS
        tts = TextToSpeech(application) { status ->
            if (status != TextToSpeech.SUCCESS) {
                // Returning here leaves ttsReady false, so all later speak calls are skipped.
                Log.e("TTS", "Échec initialisation TTS")
                return@TextToSpeech
            }
            // setLanguage returns a status code; missing language data or an unsupported language
            // ends set-up without enabling speech.
            val langResult = tts?.setLanguage(Locale.FRENCH)
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "Langue française non supportée")
                return@TextToSpeech
            }
            ttsReady = true
            Log.d("TTS", "TTS initialisé")
        }

        // S'abonner aux flows AVANT de lancer la connexion
        setupCollection()

        // Sync immédiate des messages existants
        _uiState.update { it.copy(messages = client.messages.value) }

        // Sync continue des messages
        viewModelScope.launch {
            // The equality check skips updates when the list matches what is already shown, such
            // as a first emission equal to the copy made just above.
            client.messages.collect { messages ->
                if (messages != _uiState.value.messages) {
                    _uiState.update { it.copy(messages = messages) }
                }
            }
        }


        // Lancer la connexion après l'abonnement
        if (client.connectionState.value !is ConnectionState.Connected) {
            // The channel is handed to the client before connect is called.
            client.channel = channel
            client.connect(server, port)
            Log.d("ChatViewModel", "Lancement de la connexion à $server:$port")
        } else {
            Log.d("ChatViewModel", "Déjà connecté, réutilisation de la connexion existante")
            // Reuses the live connection: the flag is set and NAMES is sent so a NameList event
            // refills the user list for this new ViewModel.
            hasAuthenticated = true
            client.sendRaw("NAMES $channel")
        }
    }

    /**
     * Starts two collectors in viewModelScope: connection state, which also triggers registration,
     * and IRC events, which feed handleEvent.
     */
    private fun setupCollection() {
        // Gérer les changements d'état de connexion
        viewModelScope.launch {
            // Every state is copied into the UI state, whether or not registration follows.
            client.connectionState.collect { state ->
                Log.d("ChatViewModel", "État connexion: $state")
                _uiState.update { it.copy(connectionState = state) }

                // Authentification quand connecté
                if (state is ConnectionState.Connected && !hasAuthenticated) {
                    // The flag is set before the first delay, so another Connected state seen
                    // during the waits cannot start a second sequence.
                    hasAuthenticated = true
                    // Timing of the sequence: NICK and USER after 500 ms, IDENTIFY 1000 ms later
                    // when a password is set, then JOIN 1000 ms later, so JOIN leaves about 1.5 s
                    // after Connected, or 2.5 s with a password.
                    delay(500)

                    Log.d("IRC", "Envoi authentification...")
                    client.sendRaw("NICK $nickname")
                    // The realname field carries the profile joined by '|'; a null cam leaves the
                    // last field empty, for example "30|F|Paris|France|".
                    client.sendRaw("USER $nickname 0 * :$age|$gender|$city|$country|${cam ?: ""}")

                    // A null or empty password skips IDENTIFY and its delay.
                    nickserv?.takeIf { it.isNotEmpty() }?.let { pwd ->
                        delay(1000)
                        client.sendRaw("PRIVMSG NickServ :IDENTIFY $pwd")
                    }

                    delay(1000)
                    client.sendRaw("JOIN $channel")
                }
            }
        }

        // Gérer les messages IRC
        viewModelScope.launch {
            // Each event is handled separately; an exception is logged and swallowed so the
            // collector keeps running for later events.
            client.events.collect { event ->
                try {
                    handleEvent(event)
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "Erreur traitement événement", e)
                }
            }
        }
    }

    /**
     * Turns one IRC event into state or history changes; event kinds not listed fall into the
     * empty else branch and are ignored.
     */
    private fun handleEvent(event: IRCEvent) {
        when (event) {
            is IRCEvent.Connected -> {
                Log.d("IRC", "Événement: Connecté")
                addSystemMessage("Authentification...")
            }

            is IRCEvent.Message -> {
                // A PRIVMSG addressed to our current nick is a private message; channel targets start
                // with '#'. Any other target is dropped.
                if (event.target == _uiState.value.currentNick) {
                    addPrivateMessage(event.origin, event.content, fromMe = false)
                    // The announcement names only the sender, never the message text.
                    if (ttsReady) speak("Message de ${event.origin}")
                } else if (event.target.startsWith("#")) {
                    addMessage(MessageType.PUBLIC, event.origin, event.content)
                }
            }

            is IRCEvent.Action -> {
                // Unlike Message, an action whose target is not our nick goes to the public
                // history even if the target is not a channel.
                if (event.target == _uiState.value.currentNick) {
                    addPrivateMessage(event.origin, event.content, fromMe = false, isAction = true)
                } else {
                    addMessage(MessageType.ACTION, event.origin, event.content)
                }
            }

            is IRCEvent.Join -> {
                // Our own JOIN only produces a system line; other nicks are added to the list.
                if (event.origin != _uiState.value.currentNick) {
                    val newUser = User(
                        id = event.origin,
                        nickname = event.origin
                    )

                    // MISE À JOUR sécurisée avec compareAndSet
                    _uiState.update { state ->
                        val nicknameExists = state.users.any { it.nickname == event.origin }
                        // The duplicate check is exact and case-sensitive; an existing nick leaves
                        // the list untouched. New lists are sorted by rank level, highest first,
                        // then by lower-cased nick.
                        val updatedUsers = if (nicknameExists) {
                            state.users
                        } else {
                            (state.users + newUser).sortedWith(
                                compareByDescending<User> { it.rank.level }
                                    .thenBy { it.nickname.lowercase() }
                            )
                        }
                        // The joiner enters with the User default rank; a later MODE or NAMES can
                        // change that.
                        state.copy(users = updatedUsers)
                    }

                    // Envoyer WHOIS AVANT addMessage
                    client.sendRaw("WHOIS ${event.origin}")

                    // The WHOIS request is sent before the join line is written to history.
                    addMessage(MessageType.JOIN, event.origin, "a rejoint ${event.channel}")
                    if (ttsReady) speak("${event.origin} arrive")
                } else {
                    addSystemMessage("Vous avez rejoint ${event.channel}")
                }
            }

            is IRCEvent.Part -> {
                if (event.origin != _uiState.value.currentNick) {
                    // removeUser matches case-insensitively, unlike the exact match used when
                    // adding.
                    removeUser(event.origin)
                    // A null or blank reason gives an empty suffix; "bye" gives " (bye)".
                    val reason = event.reason?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                    addMessage(MessageType.PART, event.origin, "a quitté ${event.channel}$reason")
                    if (ttsReady) speak("${event.origin} part")
                    Log.d("IRC", "PART: ${event.origin} a quitté ${event.channel}")
                } else {
                    addSystemMessage("Vous avez quitté ${event.channel}")
                }
            }

            is IRCEvent.Quit -> {
                // No own-nick check here: a QUIT from any nick removes it and is announced.
                removeUser(event.origin)
                val reason = event.reason?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                addMessage(MessageType.QUIT, event.origin, "a quitté IRC$reason")
                if (ttsReady) speak("${event.origin} quitte")
                Log.d("IRC", "QUIT: ${event.origin} a quitté IRC")
            }

            is IRCEvent.Kick -> {
                val reason = event.reason?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
                // When we are the one kicked, the user list is left as it is.
                if (event.target == _uiState.value.currentNick) {
                    addMessage(MessageType.KICK, event.origin, "vous a expulsé$reason")
                    if (ttsReady) speak("Vous avez été expulsé par ${event.origin}")
                    Log.d("IRC", "KICK: Expulsé de ${event.channel} par ${event.origin}")
                } else {
                    // The kicked nick, not the kicker, is removed.
                    removeUser(event.target)
                    addMessage(MessageType.KICK, event.origin, "a expulsé ${event.target}$reason")
                    if (ttsReady) speak("${event.target} expulsé")
                    Log.d("IRC", "KICK: ${event.target} expulsé de ${event.channel} par ${event.origin}")
                }
            }

            is IRCEvent.NickChange -> {
                // The rename is applied before the history line, which keeps the old nick as
                // origin and shows "-> newNick".
                updateNick(event.origin, event.newNick)
                addMessage(MessageType.NICK_CHANGE, event.origin, "-> ${event.newNick}")
                // After updateNick, currentNick equals newNick when we renamed ourselves, so our
                // own change is not spoken.
                if (ttsReady && event.newNick != _uiState.value.currentNick) {
                    speak("${event.origin} devient ${event.newNick}")
                }
                Log.d("IRC", "NICK: ${event.origin} → ${event.newNick}")
            }

            is IRCEvent.Notice -> {
                // Notices containing that phrase, in any case, are dropped; all others go to
                // history.
                if (!event.content.contains("You are connected", ignoreCase = true)) {
                    addMessage(MessageType.NOTICE, event.origin, event.content)
                }
            }

            is IRCEvent.Mode -> {
                // An empty mode list adds nothing, not even a history line.
                if (event.modes.isNotEmpty()) {
                    val modesString = event.modes.joinToString(" ")
                    addMessage(
                        MessageType.MODE,
                        event.origin,
                        "mode $modesString sur ${event.target}"
                    )
                    Log.d("IRC", "MODE: ${event.origin} définit $modesString sur ${event.target}")

                    // Détecter les changements de mode utilisateur pour mettre à jour les rangs
                    // Format: MODE #channel +o nickname ou -o nickname
                    if (event.modes.size >= 2) {
                        val modeFlag = event.modes.getOrNull(0)
                        val nicknameTarget = event.modes.getOrNull(1) ?: ""

                        // Vérifier le type de changement de mode (o/h/v/q)

                        val newRank = when {
                            // Letters are tested in the order o, h, v, q, so "+ov" gives OPERATOR;
                            // any flag not starting with '+' gives USER.
                            modeFlag?.contains('o') == true -> {
                                // +o = OPERATOR, -o = retour au rang USER
                                if (modeFlag.startsWith('+')) UserRank.OPERATOR else UserRank.USER
                            }
                            modeFlag?.contains('h') == true -> {
                                // +h = HALF_OP, -h = retour au rang USER
                                if (modeFlag.startsWith('+')) UserRank.HALF_OP else UserRank.USER
                            }
                            modeFlag?.contains('v') == true -> {
                                // +v = VOICE, -v = retour au rang USER
                                if (modeFlag.startsWith('+')) UserRank.VOICE else UserRank.USER
                            }
                            modeFlag?.contains('q') == true -> {
                                // +q = OWNER, -q = retour au rang USER
                                if (modeFlag.startsWith('+')) UserRank.OWNER else UserRank.USER
                            }
                            else -> null
                        }

                        // A flag with none of those letters, or a blank argument, leaves the list
                        // unchanged.
                        if (newRank != null && nicknameTarget.isNotBlank()) {
                            _uiState.update { state ->
                                val updatedUsers = state.users.map { user ->
                                    if (user.nickname == nicknameTarget) {
                                        // The nick match here is exact; the list is then re-sorted
                                        // so the new rank moves the user.
                                        user.copy(rank = newRank)
                                    } else {
                                        user
                                    }
                                }.sortedWith(
                                    compareByDescending<User> { it.rank.level }
                                        .thenBy { it.nickname.lowercase() }
                                )
                                state.copy(users = updatedUsers)
                            }
                            Log.d("IRC", "MODE: Rang de $nicknameTarget mis à jour → $newRank")
                        }
                    }
                }
            }

            is IRCEvent.NameList -> {
                // The nick from the list is used as both id and nickname.
                val ircUsers = event.users.map { (fullNick, rank) ->
                    User(
                        id = fullNick,
                        nickname = fullNick,
                        rank = rank
                    )
                }


                _uiState.update { state ->
                    val existingNicknames = state.users.map { it.nickname }.toSet()
                    // Nicks already present keep their current rank; ranks from the list apply
                    // only to newly added users.
                    val newUsers = ircUsers.filter { it.nickname !in existingNicknames }
                    val updated = (state.users + newUsers).sortedWith(
                        compareByDescending<User> { it.rank.level }
                            .thenBy { it.nickname.lowercase() }
                    )
                    state.copy(users = updated)
                }

                Log.d("IRC", "NAMES: ${event.users.size} utilisateurs reçus pour ${event.channel}")

                // Envoyer WHOIS à chaque utilisateur pour obtenir les infos détaillées
                // On lance ça dans une coroutine
                viewModelScope.launch {
                    // Petite attente avant les requêtes
                    delay(1000)

                    // WHOIS goes to every listed nick, including ones already known and our own,
                    // after 1 s and then 50 ms apart; 100 names take about 6 s.
                    event.users.forEach { (fullNick, _) ->
                        client.sendRaw("WHOIS $fullNick")
                        // Petite pause entre les requêtes
                        delay(50)
                    }
                }
            }

            is IRCEvent.WhoisReply -> {
                // On met à jour l'utilisateur dans la liste
                _uiState.update { state ->
                    val updatedUsers = state.users.map { user ->
                        // On utilise ignoreCase pour être sûr de matcher peu importe la casse
                        if (user.nickname.equals(event.nick, ignoreCase = true)) {
                            // Matching ignores case; host and profile fields are replaced, while
                            // nickname, id and rank are kept.
                            user.copy(
                                host = event.host,
                                age = event.age,
                                gender = event.gender,
                                city = event.city,
                                country = event.country,
                                cam = event.cam
                            )
                        } else {
                            user
                        }
                    }
                    state.copy(users = updatedUsers)
                }
                Log.d("IRC", "WHOIS: Infos reçues pour ${event.nick} (${event.gender}, ${event.age} ans)")
            }

            else -> {}
        }
    }

    /**
     * Writes into the client's shared history; the messages collector started in init brings the
     * line back into uiState.
     */
    private fun addMessage(type: MessageType, author: String, content: String) {
        client.addMessageToHistory(
            ChatMessage(type = type, origin = author, content = content)
        )
    }

    /**
     * System lines use the fixed origin "Système".
     */
    private fun addSystemMessage(content: String) {
        addMessage(MessageType.SYSTEM, "Système", content)
    }

    /**
     * For outgoing lines, from is ignored: the tab is currentPmTarget and the author is
     * currentNick, and with no target nothing is recorded.
     */
    private fun addPrivateMessage(from: String, content: String, fromMe: Boolean, isAction: Boolean = false) {
        val targetNick = if (fromMe) currentPmTarget ?: return else from
        val author = if (fromMe) _uiState.value.currentNick else from
        val type = if (isAction) MessageType.ACTION else MessageType.PRIVATE

        val message = ChatMessage(
            type = type,
            origin = author,
            content = content
        )

        _uiState.update { state ->
            val existingChat = state.privateChats.find { it.nickname == targetNick }
            // A new tab is marked unread only for incoming lines.
            if (existingChat == null) {
                state.copy(
                    privateChats = state.privateChats + PrivateChat(
                        nickname = targetNick,
                        messages = listOf(message),
                        hasUnread = !fromMe
                    )
                )
            } else {
                // On an existing tab, an incoming line sets unread only if the tab is not active,
                // and any outgoing line clears it.
                val isActive = state.activePmNick == targetNick
                val updatedChats = state.privateChats.map { chat ->
                    if (chat.nickname == targetNick) {
                        chat.copy(
                            messages = chat.messages + message,
                            hasUnread = !fromMe && !isActive
                        )
                    } else {
                        chat
                    }
                }
                state.copy(privateChats = updatedChats)
            }
        }
    }

    /**
     * Removes every user whose nick matches ignoring case and logs whether anything was removed.
     */
    private fun removeUser(nickname: String) {
        _uiState.update { state ->
            // AVANT
            val beforeCount = state.users.size

            val updated = state.users.filter {
                !it.nickname.equals(nickname, ignoreCase = true)
            }

            // APRÈS
            val afterCount = updated.size

            state.copy(users = updated).also {
                if (beforeCount != afterCount) {
                    Log.d("IRC", "removeUser: $nickname supprimé ($beforeCount → $afterCount users)")
                } else {
                    Log.w("IRC", "removeUser: $nickname introuvable dans la liste")
                }
            }
        }
    }

    /**
     * Renames across users, private tabs, the active tab and our own nick in one update, each with
     * an exact match.
     */
    private fun updateNick(oldNick: String, newNick: String) {
        _uiState.update { state ->
            // 1. Mise à jour de la LISTE DES USERS
            val updatedUsers = state.users.map { user ->
                if (user.nickname == oldNick) {
                    // Both nickname and id are replaced, since users added from JOIN/NAMES use
                    // the nick as id.
                    user.copy(nickname = newNick, id = newNick)
                } else {
                    user
                }
            }

            // 2. Mise à jour des CONVERSATIONS PRIVÉES
            val updatedPrivateChats = state.privateChats.map { chat ->
                if (chat.nickname == oldNick) {
                    chat.copy(nickname = newNick)
                } else {
                    chat
                }
            }

            // 3. Mise à jour de l'ONGLET ACTIF
            val updatedActivePmNick = if (state.activePmNick == oldNick) newNick else state.activePmNick

            // 4. Mise à jour DE NOTRE PROPRE PSEUDO (si c'est nous)
            val updatedCurrentNick = if (state.currentNick == oldNick) newNick else state.currentNick

            // Appliquer TOUTES les mises à jour
            state.copy(
                users = updatedUsers,
                privateChats = updatedPrivateChats,
                activePmNick = updatedActivePmNick,
                currentNick = updatedCurrentNick
            )
        }

        // Mise à jour de la variable de ciblage si nécessaire
        if (currentPmTarget == oldNick) {
            // Kept in step with activePmNick so typed text still goes to the renamed peer.
            currentPmTarget = newNick
        }

        Log.d("IRC", "updateNick: $oldNick → $newNick (appliqué à users, chats et states)")
    }

    /**
     * QUEUE_ADD places each announcement after those already queued rather than cutting them off.
     */
    private fun speak(text: String) {
        if (ttsReady && tts != null) {
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, null)
        }
    }

    // Actions
    fun startPrivateChat(nick: String) {
        // Opening a chat with our own current nick or a blank nick is refused.
        if (nick != _uiState.value.currentNick && nick.isNotBlank()) {
            Log.d("ChatViewModel", "Démarrage chat privé avec $nick")

            // Vérifier si l'onglet existe déjà
            val currentChats = _uiState.value.privateChats
            // An existing tab is reused, keeping its messages.
            val existingChat = currentChats.find { it.nickname == nick }

            if (existingChat == null) {
                // Créer nouvel onglet
                val newChat = PrivateChat(nick)
                _uiState.update { state ->
                    state.copy(privateChats = state.privateChats + newChat)
                }
                Log.d("ChatViewModel", "Nouveau chat créé pour $nick")
            }

            // Activer l'onglet
            _uiState.update { it.copy(activePmNick = nick) }
            // Setting the target makes later plain text in sendMessage go to this nick.
            currentPmTarget = nick
            Log.d("ChatViewModel", "PM activé avec $nick")
        } else {
            Log.d("ChatViewModel", "Impossible de démarrer un chat avec soi-même ou pseudo vide")
        }
    }

    /**
     * Sélectionne un onglet
     * @param index 0 = Chat public, 1+ = Chats privés
     */
    fun selectTab(index: Int) {
        // Tab 0 is the channel; tab n maps to privateChats[n - 1], so an index past the end, or a
        // negative one, only logs an error.
        Log.d("ChatViewModel", "Sélection onglet $index")

        if (index == 0) {
            // Chat public sélectionné
            _uiState.update { it.copy(activePmNick = null) }
            currentPmTarget = null
            Log.d("ChatViewModel", "Retour chat public")
        } else {
            // Chat privé sélectionné (index - 1 car le premier onglet est le public)
            val privateChatIndex = index - 1
            val chat = _uiState.value.privateChats.getOrNull(privateChatIndex)

            if (chat != null) {
                _uiState.update { state ->
                    val updatedChats = state.privateChats.map {
                        if (it.nickname == chat.nickname) {
                            // Opening a tab clears its unread mark.
                            it.copy(hasUnread = false)
                        } else {
                            it
                        }
                    }
                    state.copy(
                        privateChats = updatedChats,
                        activePmNick = chat.nickname
                    )
                }

                currentPmTarget = chat.nickname
                Log.d("ChatViewModel", "PM sélectionné: ${chat.nickname}")
            } else {
                Log.e("ChatViewModel", "Chat invalide à l'index $privateChatIndex")
            }
        }
    }

    /**
     * Blank text is ignored; the branches are tested in order: /me, other slash commands, the open
     * private tab, then the channel.
     */
    fun sendMessage(text: String) {
        if (text.isBlank()) return

        Log.d("ChatViewModel", "Envoi message: $text")

        when {
            // The prefix is matched ignoring case and is four characters long, so "/ME waves"
            // sends "waves"; "/me" with no space falls to the raw-command branch.
            text.startsWith("/me ", ignoreCase = true) -> {
                val action = text.substring(4)
                if (currentPmTarget != null) {
                    client.sendRaw("PRIVMSG $currentPmTarget :\u0001ACTION $action\u0001")
                    addPrivateMessage(nickname, action, fromMe = true, isAction = true)
                } else {
                    client.sendRaw("PRIVMSG $channel :\u0001ACTION $action\u0001")
                    addMessage(MessageType.ACTION, _uiState.value.currentNick, action)
                }
            }
            text.startsWith("/") -> {
                // The slash is stripped and the rest sent as is, so "/WHOIS nick1" sends "WHOIS
                // nick1"; nothing is added to history.
                client.sendRaw(text.substring(1))
            }
            currentPmTarget != null -> {
                client.sendRaw("PRIVMSG $currentPmTarget :$text")
                addPrivateMessage(nickname, text, fromMe = true)
            }
            else -> {
                // The local copy is written with currentNick as author.
                client.send(text)
                addMessage(MessageType.PUBLIC, _uiState.value.currentNick, text)
            }
        }
    }

    /**
     * Ferme un onglet privé; si c'était l'onglet actif, retour au canal
     */
    fun closePm(nick: String) {
        // Removes the tab and clears activePmNick only if it pointed at this nick.
        _uiState.update { state ->
            state.copy(
                privateChats = state.privateChats.filter { it.nickname != nick },
                activePmNick = state.activePmNick.takeIf { it != nick }
            )
        }
        if (currentPmTarget == nick) currentPmTarget = null
    }

    /**
     * Méthode pour déconnecter le ViewModel (la connexion reste ouverte)
     */
    fun disconnect() {
        // Only speech is stopped; the client, its connection and its history are left untouched.
        Log.d("ChatViewModel", "Déconnexion du ViewModel (sans fermer WebSocket)")
        // On ne vide pas la liste ici

        // On arrête juste le TTS
        tts?.shutdown()
        tts = null
        ttsReady = false
    }

    /**
     * Cleanup goes through disconnect, so leaving the screen releases text-to-speech but keeps the
     * shared connection open.
     */
    override fun onCleared() {
        super.onCleared()
        Log.d("ChatViewModel", "ViewModel cleared")
        // Ne PAS fermer la connexion ici
        disconnect()
    }
}

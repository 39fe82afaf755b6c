/*
 * Sends game-server requests as HTTP GET on a background thread and parses each reply into named
 * fields for a GameScreen listener. Each public request method builds a query that starts with the
 * game id and hands it to startRequest. startRequest runs the query only when no other request is
 * in flight; otherwise it waits in a single pending slot, where a later request replaces an
 * earlier one. When a request ends, finishRequest starts whatever is pending. After a successful
 * Login the client keeps the server's session key and sends Auth, which carries that key and a
 * hash of the password with the server's latest random key.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runnable so the same object is the body of each request thread; run reads the request snapshot
 * that startRequest leaves in the fields.
 */
public final class GameServerClient implements Runnable
{
    /**
     * Sent as the request's content-encoding header; replies are decoded with the server's own
     * content-encoding header instead, falling back to ISO-8859-1.
     */
    private String charset = "ISO-8859-1";

    /**
     * True from the moment a request thread is started until finishRequest; while set,
     * startRequest leaves new requests pending.
     */
    private boolean busy;

    /**
     * Copy of retries taken when a request starts; run gives up after this many IOExceptions, so 0
     * or 1 both mean a single attempt.
     */
    private short retryLimit;

    /**
     * Set when a GetBinaryData (action 7) reply arrives.
     */
    private long lastRequestTime;

    // Текущее значение ключей доступа
    private String sessionKey;
    private String randomKey;

    /**
     * Query of the request being built, always starting with "?g=<gameId>"; appendParam adds
     * "&name=value" pairs.
     */
    private StringBuffer queryBuffer;

    private int gameId;

    /**
     * Fields of the most recent reply: trimmed key/value strings, plus a byte array under
     * "binaryData" when the reply had a binary part.
     */
    private Hashtable responseFields;

    private short retries;

    /**
     * Always ends with '/', so the action name can be appended directly.
     */
    private String baseUrl;

    /**
     * Snapshot of baseUrl read by the request thread.
     */
    private String requestUrl;

    /**
     * Set by cancel; while set, the request thread suppresses the error, success and failure
     * callbacks.
     */
    private boolean cancelled;

    /**
     * Negative means run performs the HTTP request; zero or more makes run sleep that many
     * milliseconds and then queue a GetBinaryData request.
     */
    private long retryDelay = -1;

    /**
     * Code of the request the thread is running, e.g. 2 for Login; copied from pendingAction in
     * startRequest so a newly queued request cannot change it mid-flight.
     */
    private short action;

    private short pendingAction;

    /**
     * True while a built request waits to be started.
     */
    private boolean pending;

    // Запрос для HTTP для обработки в потоке
    private String requestQuery;

    /**
     * When true, startRequest does not add sessionKey and randomKey; set for Register and Login,
     * which are sent without them.
     */
    private boolean keysAdded;

    // Расчет Hash-суммы
    private String lowerPassword;

    /**
     * Forms the path after baseUrl, e.g. "SaveScore" gives baseUrl + "SaveScore?g=...".
     */
    private String actionName;

    /**
     * Receives the outcome of each request; may be null, in which case results are only kept in
     * responseFields.
     */
    public GameScreen listener;

    static
    {
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    }

    /**
     * If another request is in flight, this one stays pending until finishRequest picks it up.
     */
    private synchronized void trySend()
    {
        startRequest();
    }

    /**
     * The keys are added only here, at start time, so a request queued while another ran gets the
     * randomKey from the reply that just finished.
     */
    private synchronized void startRequest()
    {
        if (!busy && pending)
        {
            if (!keysAdded)
            {
                if (sessionKey != null)
                {
                    appendParam("sessionKey", sessionKey);
                }

                if (randomKey != null && lowerPassword != null)
                {
                    // Хеш от пароля и случайного ключа сервера
                    char[] ac = new StringBuffer().append(lowerPassword).append(randomKey).toString().toCharArray();
                    int hash = 0;

                    for (int i = 0; i < ac.length; i++)
                    {
                        // Computes hash*33 + ch per character; e.g. lowerPassword "a" and
                        // randomKey "b" give 0*33+97 = 97, then 97*33+98 = 3299, sent as
                        // randomKey=3299. Longer inputs wrap around in int arithmetic.
                        hash = (hash << 5) + hash + ac[i];
                    }

                    appendParam("randomKey", Long.toString(Math.abs(hash)));
                }
            }

            // Snapshot everything the thread reads, so request methods called during the request
            // only touch the pending slot.
            cancelled = false;
            requestUrl = baseUrl;
            retryLimit = retries;
            action = pendingAction;
            requestQuery = new StringBuffer().append(actionName).append(queryBuffer.toString()).toString();
            pending = false;

            // busy is set before the thread starts, so no second request thread can start until
            // finishRequest clears it.
            busy = true;
            new Thread(this).start();
        }
    }

    /**
     * Used by Register and Login: like resetRequest, but it marks the keys as already added, so
     * these requests carry no session or random key.
     */
    private synchronized void startAction(String actionName, short action)
    {
        resetRequest(actionName, action);
        keysAdded = true;
    }

    /**
     * Appends '/' to baseUrl when missing, e.g. ".../api" becomes ".../api/".
     */
    public GameServerClient(String baseUrl, int retries, int gameId)
    {
        responseFields = new Hashtable();
        pending = false;

        if (!baseUrl.endsWith("/"))
        {
            this.baseUrl = new StringBuffer().append(baseUrl).append("/").toString();
        }
        else
        {
            this.baseUrl = baseUrl;
        }

        this.retries = (short) retries;
        this.gameId = gameId;
    }

    /**
     * Drops any pending request and flags the running one; the thread notices the flag after
     * opening the reply stream, or while reading a reply of unknown length, and then reports
     * onRequestCancelled.
     */
    public final synchronized void cancel()
    {
        cancelled = true;
        pending = false;
    }

    /**
     * Replaces whatever was pending with a fresh request for this action: the query restarts as
     * "?g=" plus gameId, e.g. "?g=5" for gameId 5, and the request is marked pending with its keys
     * still to add.
     */
    private synchronized void resetRequest(String actionName, short action)
    {
        this.actionName = actionName;
        pendingAction = action;

        StringBuffer buffer = new StringBuffer(64);
        buffer.append('?');
        buffer.append("g");
        buffer.append("=");
        buffer.append(String.valueOf(gameId));
        queryBuffer = buffer;
        keysAdded = false;
        pending = true;
    }

    /**
     * Null if the last reply had no Status field.
     */
    public final String getStatus()
    {
        return getField("Status");
    }

    public final String getPlayer(int index)
    {
        return getField(new StringBuffer().append("Player.").append(index).toString());
    }

    /**
     * Fields are stored as strings; a missing or non-numeric "Score.<index>" makes
     * Integer.parseInt throw NumberFormatException. The same holds for getPosition and getCount.
     */
    public final int getScore(int index)
    {
        return Integer.parseInt(getField(new StringBuffer().append("Score.").append(index).toString()));
    }

    public final int getPosition(int index)
    {
        return Integer.parseInt(getField(new StringBuffer().append("Pos.").append(index).toString()));
    }

    public final int getCount()
    {
        return Integer.parseInt(getField("count"));
    }

    private void appendLong(String name, long value)
    {
        appendParam(name, String.valueOf(value));
    }

    /**
     * Each request method follows the same order: resetRequest replaces the pending request,
     * parameters are appended, then trySend starts it if the client is idle.
     */
    public final synchronized void getNeighbors(long leaderBoardId, int count)
    {
        resetRequest("GetNeighbors", (short) 17);
        appendLong("leaderBoardId", leaderBoardId);
        appendLong("count", count);
        trySend();
    }

    public final synchronized void saveScore(long leaderBoardId, int score)
    {
        resetRequest("SaveScore", (short) 12);
        appendLong("leaderBoardId", leaderBoardId);
        appendLong("score", score);
        trySend();
    }

    public final synchronized void getLeaderBoardRecords(long leaderBoardId, int startPos, int count)
    {
        resetRequest("GetLeaderBoardRecords", (short) 19);
        appendLong("leaderBoardId", leaderBoardId);
        appendLong("count", count);
        appendLong("startPos", startPos);
        trySend();
    }

    /**
     * The password goes into the query here, unlike login, which only keeps it for the Auth hash.
     */
    public final synchronized void register(String nickname, long id, String password)
    {
        startAction("Register", (short) 1);
        appendParam("Nickname", nickname);
        appendLong("Id", id);
        appendParam("password", password);
        trySend();
    }

    /**
     * Login sends only the nickname and Id 0; the lowercased password is kept to hash with the
     * randomKey from the Login reply, which the follow-up Auth request sends.
     */
    public final synchronized void login(String nickname, String password)
    {
        startAction("Login", (short) 2);
        appendParam("Nickname", nickname);
        appendLong("Id", 0L);
        lowerPassword = password.toLowerCase();
        trySend();
    }

    // Добавляет параметр в запрос с URL-кодированием значения
    private void appendParam(String name, String value)
    {
        // Letters, digits and - _ . * pass through and a space becomes '+'. Any other character is
        // written through an OutputStreamWriter in the platform default encoding, with each byte
        // emitted as %XX; e.g. "a b?" becomes "a+b%3F". A null value leaves just "&name=".
        queryBuffer.append("&");
        queryBuffer.append(name);
        queryBuffer.append("=");
        if (value != null)
        {
            StringBuffer encoded = new StringBuffer(value.length());
            ByteArrayOutputStream stream = new ByteArrayOutputStream(10);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            boolean changed = false;
            boolean needNewWriter = false;
            for (int i = 0; i < value.length(); i++)
            {
                char ch = value.charAt(i);
                boolean safe;
                if (ch != ' ' && ch != '-' && ch != '_' && ch != '.' && ch != '*'
                        && (ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z')
                        && (ch < 'a' || ch > 'z'))
                {
                    safe = false;
                }
                else
                {
                    safe = true;
                }
                if (safe)
                {
                    if (ch == ' ')
                    {
                        ch = '+';
                        changed = true;
                    }
                    encoded.append(ch);
                    // After a safe character, the next unsafe one is written through a fresh
                    // writer.
                    needNewWriter = true;
                }
                else
                {
                    try
                    {
                        if (needNewWriter)
                        {
                            writer = new OutputStreamWriter(stream);
                            needNewWriter = false;
                        }
                        writer.write(ch);
                        writer.flush();
                    }
                    catch (IOException e)
                    {
                        // A character the writer fails on is dropped from the value.
                        stream.reset();
                        continue;
                    }
                    byte[] bytes = stream.toByteArray();
                    for (int j = 0; j < bytes.length; j++)
                    {
                        encoded.append('%');
                        // Masking after the shift keeps negative bytes in range: byte 0xE9 (-23)
                        // gives high nibble 14 and low nibble 9, so "%E9".
                        char high = forDigit(bytes[j] >> 4 & 0xf, 16);
                        // forDigit returns lowercase a-f; subtracting 32 makes them uppercase.
                        if (isLetter(high))
                        {
                            high -= 32;
                        }
                        encoded.append(high);
                        char low = forDigit(bytes[j] & 0xf, 16);
                        if (isLetter(low))
                        {
                            low -= 32;
                        }
                        encoded.append(low);
                    }
                    // Clearing the stream keeps one character's bytes from being repeated for the
                    // next.
                    stream.reset();
                    changed = true;
                }
            }
            if (changed)
            {
                value = encoded.toString();
            }
            queryBuffer.append(value);
        }
    }

    private String getField(String fieldName)
    {
        return (String) responseFields.get(fieldName);
    }

    private static boolean isLetter(char ch)
    {
        if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
        {
            return true;
        }
        return false;
    }

    /**
     * Returns '0'-'9' for digits below 10 and lowercase letters from 'a' (87 + 10) upward, or '\0'
     * when the digit or radix is out of range.
     */
    private static char forDigit(int digit, int radix)
    {
        if (digit < radix && digit >= 0 && radix >= 2 && radix <= 36)
        {
            if (digit < 10)
            {
                return (char) (48 + digit);
            }
            return (char) (87 + digit);
        }
        return '\0';
    }

    /**
     * A missing status counts as not ok; only an exact "Ok" passes.
     */
    private boolean isStatusOk()
    {
        String status = getStatus();
        if (status != null && status.equals("Ok"))
        {
            return true;
        }
        return false;
    }

    /**
     * On cancellation it reports the action, releases busy and starts any pending request, then
     * clears the flag so later requests are not treated as cancelled.
     */
    private boolean checkCancelled(short action)
    {
        if (cancelled)
        {
            if (listener != null)
            {
                listener.onRequestCancelled(action);
            }
            finishRequest();
            cancelled = false;
            return true;
        }
        return false;
    }

    /**
     * The listener hears of errors only for requests not cancelled, and the exception itself is
     * not passed on; busy is released either way.
     */
    private void handleError(Exception error)
    {
        if (listener != null && !cancelled)
        {
            listener.onRequestError();
        }
        finishRequest();
    }

    /**
     * If a request was queued while this one ran, it starts at once from the current thread.
     */
    private void finishRequest()
    {
        synchronized (this)
        {
            busy = false;
            if (!pending)
            {
                if (0 != 0)
                {
                    long delay = 0L - (System.currentTimeMillis() - lastRequestTime);
                    if (delay < 0L)
                    {
                        delay = 0L;
                    }
                    retryDelay = delay;
                    new Thread(this).start();
                }
            }
            else
            {
                startRequest();
            }
        }
    }

    public final void run()
    {
        // Request path: open the URL, read the reply, parse it, notify the listener, then
        // finishRequest. An IOException retries the whole request until retryLimit attempts have
        // failed.
        if (retryDelay < 0L)
        {
            short attempt = 0;
            Connection connection = null;
            InputStream input = null;
            ByteArrayOutputStream received = new ByteArrayOutputStream(128);
            while (true)
            {
                try
                {
                    // URL is baseUrl + action name + query, e.g.
                    // ".../SaveScore?g=5&leaderBoardId=3&score=100"; the true argument asks for
                    // timeout exceptions.
                    HttpConnection http = (HttpConnection) Connector.open(new StringBuffer()
                            .append(requestUrl).append(requestQuery).toString(), Connector.READ_WRITE, true);
                    connection = http;
                    http.setRequestMethod("GET");
                    http.setRequestProperty("content-encoding", charset);
                    http.setRequestProperty("Connection", "close");
                    http.setRequestProperty("Pragma", "No-cache");
                    int responseCode = http.getResponseCode();
                    // An unknown charset name ends in handleError through the
                    // UnsupportedEncodingException caught below.
                    String encoding = http.getHeaderField("content-encoding");
                    if (encoding == null)
                    {
                        encoding = "ISO-8859-1";
                    }
                    // A non-200 status is reported as an error at once, without a retry; the
                    // finally block still closes the connection.
                    if (responseCode != HttpConnection.HTTP_OK)
                    {
                        handleError(new Exception(new StringBuffer()
                                .append("Server error ").append(responseCode).toString()));
                        return;
                    }

                    input = http.openInputStream();
                    if (checkCancelled(this.action))
                    {
                        return;
                    }

                    // getLength returns -1 when the length is unknown; then bytes are read until
                    // end of stream, checking for cancellation after each byte. With a known
                    // length, reading stops early if the stream ends first.
                    long length = http.getLength();
                    if (length != -1)
                    {
                        for (int i = 0; i < length; i++)
                        {
                            int read = input.read();
                            if (read == -1)
                            {
                                break;
                            }
                            received.write(read);
                        }
                    }
                    else
                    {
                        while (true)
                        {
                            int read = input.read();
                            if (read == -1)
                            {
                                break;
                            }
                            received.write(read);
                            if (checkCancelled(this.action))
                            {
                                return;
                            }
                        }
                    }
                    input.close();
                    http.close();
                    connection = null;
                    received.flush();
                    byte[] data = received.toByteArray();
                    received.close();
                    // Copied before parsing so the branches below use the action this reply
                    // belongs to.
                    short currentAction = this.action;
                    try
                    {
                        responseFields.clear();
                        if (data != null)
                        {
                            // Два байта 0xFF отделяют двоичные данные от текста
                            boolean hasBinary = false;
                            // Looks for two 0xFF bytes in a row, which read as -1 in signed bytes.
                            // E.g. bytes 'a','=','1',FF,FF,7 stop at pos 4: the text is bytes 0-2
                            // ("a=1") and binaryData is the one byte 7 after the pair.
                            int pos = 1;
                            while (pos < data.length)
                            {
                                if (data[pos] != -1 || data[pos - 1] != -1)
                                {
                                    pos++;
                                    continue;
                                }
                                hasBinary = true;
                                byte[] binary = new byte[data.length - pos - 1];
                                System.arraycopy(data, pos + 1, binary, 0, binary.length);
                                responseFields.put("binaryData", binary);
                                break;
                            }
                            String text;
                            if (!hasBinary)
                            {
                                text = new String(data, encoding);
                            }
                            else
                            {
                                text = new String(data, 0, pos - 1, encoding);
                            }
                            // Строки вида "ключ=значение"
                            int lineEnd = 0;
                            // Each line is split at its first '=' and both sides are trimmed,
                            // which strips the '\n' each later line starts with and any '\r'.
                            // Parsing stops at the first line without '='. E.g.
                            // "Status=Ok\ncount=2" yields Status=Ok and count=2.
                            int newline = text.indexOf('\n');
                            while (true)
                            {
                                int lineStart = lineEnd;
                                if (newline != -1)
                                {
                                    lineEnd = newline;
                                }
                                else
                                {
                                    lineEnd = text.length();
                                }
                                String line = text.substring(lineStart, lineEnd);
                                int separator = line.indexOf('=');
                                if (separator == -1)
                                {
                                    break;
                                }
                                responseFields.put(line.substring(0, separator).trim(),
                                        line.substring(separator + 1).trim());
                                if (lineEnd < text.length())
                                {
                                    newline = text.indexOf('\n', lineEnd + 1);
                                    continue;
                                }
                                // At the end of the text, newline is set to the text length, so
                                // the next pass reads an empty line and the loop ends.
                                newline = lineEnd;
                            }
                            // Only a Login reply replaces sessionKey, but every reply sets
                            // randomKey, to null if the field is absent, so the next keyed request
                            // hashes with the newest value.
                            if (currentAction == 2)
                            {
                                sessionKey = getField("sessionKey");
                            }
                            randomKey = getField("randomKey");
                        }
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        handleError(e);
                        return;
                    }
                    // The listener is not told of a successful Login; Auth is queued instead.
                    // trySend does nothing yet because busy is still set, so finishRequest then
                    // starts Auth, and the listener later hears of action 3.
                    if (currentAction == 2 && isStatusOk())
                    {
                        resetRequest("Auth", (short) 3);
                        trySend();
                        finishRequest();
                        return;
                    }
                    if (currentAction == 7)
                    {
                        lastRequestTime = System.currentTimeMillis();
                    }
                    // Exceptions from listener callbacks are swallowed so finishRequest always
                    // runs and busy is released.
                    try
                    {
                        if (isStatusOk())
                        {
                            if (listener != null && !cancelled)
                            {
                                listener.onRequestSuccess(currentAction);
                            }
                        }
                        else if (listener != null && !cancelled)
                        {
                            listener.onRequestFailed(currentAction);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    finishRequest();
                    return;
                }
                catch (IOException e)
                {
                    // Data from the failed attempt is discarded before retrying; with retries 3,
                    // the third IOException goes to handleError.
                    received.reset();
                    attempt++;
                    if (attempt >= retryLimit)
                    {
                        handleError(e);
                        return;
                    }
                }
                catch (Exception e)
                {
                    handleError(e);
                    return;
                }
                finally
                {
                    // Runs after every attempt, including the returns above; close errors are
                    // ignored.
                    if (input != null)
                    {
                        try
                        {
                            input.close();
                        }
                        catch (Exception e)
                        {
                        }
                        input = null;
                    }
                    if (connection != null)
                    {
                        try
                        {
                            connection.close();
                        }
                        catch (Exception e)
                        {
                        }
                        connection = null;
                    }
                    System.gc();
                }
            }
        }
        // Delayed path: the delay is reset to -1, so the thread started by the queued request
        // performs a normal HTTP request.
        long delay = this.retryDelay;
        this.retryDelay = -1;
        try
        {
            Thread.sleep(delay);
            resetRequest("GetBinaryData", (short) 7);
            appendLong("b", 1L);
            trySend();
        }
        catch (InterruptedException e)
        {
        }
    }
}

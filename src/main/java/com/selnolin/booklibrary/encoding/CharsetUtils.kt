/*
 * Helps RemoteFetcher choose a charset for a page's bytes. patternCharset finds a meta-tag
 * fragment that declares a charset, and patternSplit cuts that fragment at "charset =" so the
 * value is the second piece; the two are always used together in that order. When no tag gives a
 * value, isProbablyUtf8 judges the first few code points to choose between UTF-8 and another
 * encoding. printCharsetCandidates runs the same find-then-split loop over a fixed sample page and
 * prints each value, and main runs it as a plain JVM program.
 */
package com.selnolin.booklibrary.encoding

import okio.Buffer
import java.io.EOFException
import java.util.regex.Pattern

/**
 * Returns true if the first code points of this buffer (at most 16, read from at most 64 bytes)
 * contain no control characters other than whitespace.
 */
internal fun Buffer.isProbablyUtf8(): Boolean {
    // Only EOFException is caught here; any other exception from the reads reaches the caller.
    try {
        val prefix = Buffer()
        // Only the first 64 bytes are inspected, so a longer buffer is judged by that prefix
        // alone. copyTo leaves this buffer's own bytes unread.
        val byteCount = minOf(size, 64L)
        copyTo(prefix, 0, byteCount)
        // At most 16 code points are checked. Each takes at most 4 bytes, so 16 of them never need
        // more than the 64 copied bytes.
        for (i in 0..15) {
            // A prefix shorter than 16 code points ends the loop early, and an empty buffer
            // returns true.
            if (prefix.exhausted()) {
                break
            }
            // Reads one to four bytes for the next UTF-8 sequence; a sequence cut off by the end
            // of the prefix throws EOFException.
            val codePoint = prefix.readUtf8CodePoint()
            //不是这些字符我们就认为是乱码
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                // For example, a 0x00 byte reads as U+0000, which is a control character and not
                // whitespace, so the result is false. A tab or newline is a control character but
                // also whitespace, so it passes, as does any letter.
                return false
            }
        }
        return true
    } catch (_: EOFException) {
        return false // Truncated UTF-8 sequence.
    }
}

// The lazy [^>]*? keeps each match inside one meta tag. The match ends at the first quote,
// whitespace, slash or '>' after the value. Only the whole match is used later, not group 1.
internal val patternCharset = Pattern.compile("<meta[^>]*?charset[\\s]*?=[\\s]*[\"'\\s]*?([^\"'\\s/>]+)",
    Pattern.CASE_INSENSITIVE)
/**
 * Consumes "charset", optional spaces, "=", spaces, one optional quote and more spaces, so the
 * next piece begins at the value. For example, "charset  =  '  utf-851" leaves "utf-851", and the
 * flag lets CHARSET split the same way.
 */
internal val patternSplit = Pattern.compile("charset[\\s]*=[\\s]*[\"']?[\\s]*", Pattern.CASE_INSENSITIVE)

/**
 * Prints, one per line, the value found in each tag of the sample page. It uses the same
 * find-then-split steps as RemoteFetcher.metaCharset, but prints every hit instead of returning
 * the first.
 */
fun printCharsetCandidates() {
    // Quoted, unquoted, spaced, mismatched-quote and uppercase forms sit beside tags that only
    // mention "charset=" inside other attributes. Running this shows what the two patterns pick up
    // from each.
    val probe = """<!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html;charset=iso-8859-11"/>
<meta http-equiv="Content-Type" content="text/html;charset=iso-8859-12" />
<meta http-equiv='Content-Type' content='text/html;charset=iso-8859-13'/>
<meta http-equiv='Content-Type' content='text/html;charset=iso-8859-14' />
<meta http-equiv=Content-Type content=text/html;charset=iso-8859-15/>
<meta http-equiv=Content-Type content=text/html;charset=iso-8859-16 />
<meta http-equiv="Content-Type" content="text/html;charset=iso-8859-17">
<meta http-equiv="Content-Type" content="text/html;charset=iso-8859-18" >
<meta http-equiv='Content-Type' content='text/html;charset=iso-8859-19'>
<meta http-equiv='Content-Type' content='text/html;charset=iso-8859-111' >
<meta http-equiv=Content-Type content=text/html;charset=iso-8859-112>
<meta http-equiv=Content-Type content=text/html;charset=iso-8859-113 >
<meta http-equiv="Content-Type" content="text/html;charset='iso-8859-114'">
<meta http-equiv="Content-Type" content="'text/html;charset=iso-8859-115'">
<meta http-equiv="Content-Type" content="'text/html';charset='iso-8859-116'">
<meta http-equiv='Content-Type' content='text/html;charset="iso-8859-117"'>
<meta http-equiv='Content-Type' content='"text/html;charset=iso-8859-118"'>
<meta http-equiv='Content-Type' content='"text/html";charset="iso-8859-119"'>
<meta http-equiv="Content-Type" content="text/html;;;charset=iso-8859-120">
<meta http-equiv="Content-Type" content="text/html;;;charset='iso-8859-121'">
<meta http-equiv="Content-Type" content="'text/html;;;charset=iso-8859-122'">
<meta http-equiv="Content-Type" content="'text/html';;;charset='iso-8859-123'">
<meta http-equiv='Content-Type' content='text/html;;;charset=iso-8859-124'>
<meta http-equiv='Content-Type' content='text/html;;;charset="iso-8859-125"'>
<meta http-equiv='Content-Type' content='"text/html;;;charset=iso-8859-126"'>
<meta http-equiv='Content-Type' content='"text/html";;;charset="iso-8859-127"'>
<meta  http-equiv  =  "  Content-Type  "  content  =  "  '  text/html  '  ;  ;;  '  ;  '  '  ;  '  ;  ' ;;  ;  charset  =  '  iso-8859-128  '  "  >
<meta  content  =  "  '  text/html  '  ;  ;;  '  ;  '  '  ;  '  ;  ' ;;  ;  charset  =  '  iso-8859-129  '  "  http-equiv  =  "  Content-Type  "  >
<meta  http-equiv  =  Content-Type  content  =  text/html;charset=iso-8859-130  >
<meta  content  =  text/html;charset=iso-8859-131  http-equiv  =  Content-Type  >
<meta  http-equiv  =  Content-Type  content  =  text/html  ;  charset  =  iso-8859-132  >
<meta  content  =  text/html  ;  charset  =  iso-8859-133  http-equiv  =  Content-Type  >
<meta  http-equiv  =  Content-Type  content  =  text/html  ;;;  charset  =  iso-8859-134  >
<meta  content  =  text/html  ;;;  charset  =  iso-8859-135  http-equiv  =  Content-Type  >
<meta  http-equiv  =  Content-Type  content  =  text/html  ;  ;  ;  charset  =  iso-8859-136  >
<meta  content  =  text/html  ;  ;  ;  charset  =  iso-8859-137  http-equiv  =  Content-Type  >
<meta charset="utf-838"/>
<meta charset="utf-839" />
<meta charset='utf-840'/>
<meta charset='utf-841' />
<meta charset=utf-842/>
<meta charset=utf-843 />
<meta charset="utf-844">
<meta charset="utf-845" >
<meta charset='utf-846'>
<meta charset='utf-847' >
<meta charset=utf-848>
<meta charset=utf-849 >
<meta  charset = "utf-850" >
<meta  charset  =  '  utf-851  '  >
<meta  charset  =  "  utf-852  '  >
<meta  charset  =  '  utf-853  "  >
<meta  charset  =  "  utf-854     >
<meta  charset  =  '  utf-855     >
<meta  charset  =     utf-856  '  >
<meta  charset  =     utf-857  "  >
<meta  charset  =     utf-858     >
<meta  CHARSET  =     utf-859    />
<meta name="title" value="charset=utf-860 â€” is it really useful (yep)?">
<meta value="charset=utf-861 â€” is it really useful (yep)?" name="title">
<meta name="title" content="charset=utf-862 â€” is it really useful (yep)?">
<meta name="charset=utf-863" content="charset=utf-864 â€” is it really useful (yep)?">
<meta content="charset=utf-865 â€” is it really useful (nope, not here, but gotta admit pretty robust otherwise)?" name="title">
</head>
</html>"""

    // Every match starts with "<meta" and cannot cross '>', so each tag gives at most one value,
    // taken from its first "charset". For example, the tag with name="charset=utf-863" prints
    // utf-863 and never reaches utf-864.
    val matcher = patternCharset.matcher(probe)
    while (matcher.find()) {
        // Splitting on "charset =" plus any opening quote leaves the value as split[1]. For
        // example, "<meta charset="utf-844" splits into "<meta " and "utf-844".
        val split = patternSplit.split(matcher.group())
        // Pattern.split drops trailing empty strings, so a match with nothing after the separator
        // gives one element and is skipped.
        if (split.size > 1) {
            println(split[1])
        }
    }
}

/**
 * Entry point that runs the probe as a plain JVM program.
 */
fun main(args: Array<String>) {
    printCharsetCandidates()
}

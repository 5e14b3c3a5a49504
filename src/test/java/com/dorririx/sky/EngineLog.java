package com.dorririx.sky;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the lines that the engine stand-in prints to System.out while it is open.
 */
public final class EngineLog implements AutoCloseable
{
    private final PrintStream m_original = System.out;
    private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

    public EngineLog()
    {
        System.setOut(new PrintStream(m_bytes, true, StandardCharsets.UTF_8));
    }

    /** The engine's lines so far, and forgets them. */
    public synchronized List<String> take()
    {
        List<String> lines = new ArrayList<>();
        for (String line : m_bytes.toString(StandardCharsets.UTF_8).split("\n"))
        {
            if (line.startsWith("engine: "))
            {
                lines.add(line.substring("engine: ".length()));
            }
        }
        m_bytes.reset();
        return lines;
    }

    @Override
    public void close()
    {
        System.setOut(m_original);
    }
}

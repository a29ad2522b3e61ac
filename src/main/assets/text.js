/* Local text files: decoding and splitting into chapters at 第…章 headings. */
'use strict';

const heading = /^[ \t\u3000]*(第[0-9０-９零〇一二三四五六七八九十百千万两]+章[^\n]*)$/gm;

/** The file's bytes read as UTF-8. */
function decodeText(buffer) {
  return new TextDecoder('utf-8').decode(buffer);
}

/** Chapters [{title, body}]; a text with no 第…章 heading is one chapter named after the file. */
function splitChapters(text, name) {
  const marks = [...text.matchAll(heading)];
  if (!marks.length) return [{title: name, body: text.trim()}];
  const chapters = [];
  const before = text.slice(0, marks[0].index).trim();
  if (before) chapters.push({title: '前言', body: before});
  marks.forEach((mark, i) => {
    const end = i + 1 < marks.length ? marks[i + 1].index : text.length;
    chapters.push({title: mark[1].trim(), body: text.slice(mark.index + mark[0].length, end).trim()});
  });
  return chapters;
}

/** A storage key for a file, from its name and size (letters, digits, - and _ only). */
function fileKey(file) {
  let hash = 2166136261;
  for (const c of file.name + ':' + file.size) hash = Math.imul(hash ^ c.codePointAt(0), 16777619) >>> 0;
  return 'file:' + hash.toString(16) + '-' + file.size;
}

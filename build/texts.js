// Build step: writes the Quran texts from the npm package quran-json into the merged assets as
// <folder>/i.bin (6237 little-endian 32-bit offsets into t.bin) and <folder>/t.bin (UTF-8 texts),
// the format src/main/jni/QuranData1.c reads, and one placeholder image per verse key.
const fs = require('fs');
const path = require('path');
const [src, out] = process.argv.slice(2);
const suras = JSON.parse(fs.readFileSync(path.join(src, 'quran_en.json'), 'utf8'));
const ayas = suras.flatMap(s => s.verses);

function write(folder, texts) {
  const dir = path.join(out, folder);
  fs.mkdirSync(dir, { recursive: true });
  const parts = texts.map(t => Buffer.from(t, 'utf8'));
  const index = Buffer.alloc(4 * (parts.length + 1));
  let offset = 0;
  parts.forEach((p, i) => { index.writeUInt32LE(offset, 4 * i); offset += p.length; });
  index.writeUInt32LE(offset, 4 * parts.length);
  fs.writeFileSync(path.join(dir, 'i.bin'), index);
  fs.writeFileSync(path.join(dir, 't.bin'), Buffer.concat(parts));
}

write('Script/PDMS_IslamicFont', ayas.map(a => a.text));
write('Script/PDMS_Saleem_QuranFont', ayas.map(a => a.text));
write('Translation/English-Mahmood', ayas.map(a => a.translation));

// VerseKeys names aya i "aya" + (i + 1); each gets the same plain placeholder picture.
const images = path.join(out, 'images');
fs.mkdirSync(images, { recursive: true });
const placeholder = fs.readFileSync(path.join(__dirname, 'placeholder.jpg'));
ayas.forEach((a, i) => fs.writeFileSync(path.join(images, 'aya' + (i + 1) + '.jpg'), placeholder));
